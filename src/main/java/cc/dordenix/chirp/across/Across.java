/*
 * Publishes Carry messages through one serialized PublishProcessor, so post calls from several
 * threads are delivered one at a time. Each toFlow subscriber gets only the messages posted after
 * it subscribes, and they are buffered without bound if it falls behind.
 */
package cc.dordenix.chirp.across;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.FlowableProcessor;
import io.reactivex.rxjava3.processors.PublishProcessor;

/**
 * 全局事件总线: post 可在任意线程调用(蓝牙回调线程), 订阅者自行 observeOn
 */
public class Across {

    private static final Across INSTANCE = new Across();

    private final FlowableProcessor<Carry> processor = PublishProcessor.<Carry>create().toSerialized();

    private Across() {
    }

    public static Across get() {
        return INSTANCE;
    }

    public void post(String separate, Event event) {
        processor.onNext(new Carry(separate, event));
    }

    public Flowable<Carry> toFlow() {
        return processor.onBackpressureBuffer();
    }
}
