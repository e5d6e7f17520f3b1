/*
 * Binds message rows. The title and creation time are merged into one styled string for the title
 * view, and the alert text goes into the content view.
 */
package cc.dordenix.chirp.use.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.use.entity.MessageInfo;

import java.util.List;

/**
 * 小喇叭
 */
public class MessageAdapter extends BaseViewAdapter<MessageInfo> {

    public MessageAdapter(Context mContext, List<MessageInfo> mLists) {
        super(mContext, mLists, R.layout.item_act_message);
    }

    @Override
    public void convert(ViewHolder holder, MessageInfo mi, int position) {
        SpannableString timeSpan =new SpannableString(mi.getCreateTime());
        // The sizes are in dp because the second argument is true. The 11dp span covers the whole
        // time string.
        timeSpan.setSpan(new AbsoluteSizeSpan(11,true),0,timeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString titleSpan=new SpannableString(mi.getTitle());
        titleSpan.setSpan(new AbsoluteSizeSpan(14,true),0,titleSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The title is appended before the time with no separator. For a title of length 6,
        // characters 0 to 6 are 14dp and the time starts at 6 at 11dp.
        SpannableStringBuilder builder=new SpannableStringBuilder();
        builder.append(titleSpan);
        builder.append(timeSpan);

        TextView textView = holder.getView(R.id.item_title);
        textView.setText(builder);

        holder.setText(R.id.item_content, mi.getAlert());
    }
}
