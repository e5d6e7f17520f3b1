/*
 * Lets the user adjust a millisecond interval with left and right buttons and then report it
 * through one of three action codes. The text view is the only place the value is stored: each
 * step parses it back by stripping the "ms" suffix and writes it again. The delete, add and
 * confirm buttons send the bare number string to the optional callback with codes 1, 2 and 4, then
 * close the dialog; cancel just closes it.
 */
package cc.dordenix.chirp.l735.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseAlert;
import cc.dordenix.chirp.util.FastClick;

public class MacroCycleDialog extends BaseAlert {

    /**
     * Optional; every button that reports a value checks for null first and still dismisses when
     * it is null.
     */
    CallBack back;

    public void setBack(CallBack back) {
        this.back = back;
    }

    public interface CallBack {
        void call(String val,int tag);
    }

    public MacroCycleDialog(Context context) {
        super(context);
    }

    @Override
    public int layoutId() {
        return R.layout.dialog_macro_cycle;
    }

    /**
     * Assigned only in setData, so the setTime overloads must not run before setData has bound the
     * views.
     */
    TextView tvTime;

    public void setTime(int time) {
        tvTime.setText(time + "ms");
    }

    /**
     * The text passed in must be an integer, because the step buttons later parse the displayed
     * value with Integer.valueOf and would throw NumberFormatException on anything else.
     */
    public void setTime(String time) {
        tvTime.setText(time + "ms");
    }

    @Override
    public void setData() {
        tvTime = findViewById(R.id.time_value_view);

        findViewById(R.id.chevron_left).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Decrements by 5 with a floor of 20; for example, 22 gives 17, which is raised to
                // 20, and 25 gives exactly 20.
                int time = Integer.valueOf(tvTime.getText().toString().replace("ms", ""));
                time -= 5;
                if (time < 20) {
                    time = 20;
                }
                tvTime.setText(time + "ms");
            }
        });
        findViewById(R.id.chevron_right).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                int time = Integer.valueOf(tvTime.getText().toString().replace("ms", ""));
                // There is no upper bound, so repeated taps keep adding 5.
                time += 5;
                tvTime.setText(time + "ms");
            }
        });
        findViewById(R.id.delete_this_column).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                if(back != null){
                    // Code 1 is sent with the number without its suffix; for example, a display of
                    // "35ms" sends "35".
                    back.call(tvTime.getText().toString().replace("ms", ""), 1);
                }
                dismiss();
            }
        });
        findViewById(R.id.add_this_column).setOnClickListener(
                new FastClick() {
                    @Override
                    public void onSingleClick(View view) {
                        if(back != null){
                            // Code 2 carries the same bare number string as the delete action.
                            back.call(tvTime.getText().toString().replace("ms", ""), 2);
                        }
                        dismiss();
                    }
                }
        );
        findViewById(R.id.cancel).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.sure).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                if(back != null){
                    // Code 4 reports the confirmed value; the callback runs before the dialog is
                    // dismissed.
                    back.call(tvTime.getText().toString().replace("ms", ""), 4);
                }
                dismiss();
            }
        });
    }
}
