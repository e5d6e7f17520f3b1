/*
 * Binds one question-and-answer row: a running number, the question title, and an answer that is
 * shown or hidden by the item's open flag.
 */
package cc.dordenix.chirp.use.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.use.entity.CustomerServiceInfo;

import java.util.List;

/**
 * 常见问题adapter
 */
public class CustomerServiceAdapter extends BaseViewAdapter<CustomerServiceInfo>{

    public CustomerServiceAdapter(Context context, List<CustomerServiceInfo> mLists) {
        super(context, mLists, R.layout.item_custom_service);
    }

    @Override
    public void convert(ViewHolder holder, CustomerServiceInfo customerServiceInfo, int position) {
        // Positions start at 0, so the first row shows 1 and the fifth row shows 5.
        holder.setText(R.id.number,position+1 + "");
        holder.setText(R.id.ask,customerServiceInfo.getTitle());
        TextView answerTextView = holder.getView(R.id.answer);
        // Both branches set visibility, so a reused view never keeps an earlier row's expanded
        // state. The answer text is set even when it is hidden.
        if(customerServiceInfo.isOpen()){
            answerTextView.setVisibility(View.VISIBLE);
        }else{
            answerTextView.setVisibility(View.GONE);
        }

        answerTextView.setText(customerServiceInfo.getAnswer());
    }
}
