/*
 * Drives a list of lamp light settings, one row per LampLightInfo, where the user edits a colour
 * through red, green and blue number fields and seek bars, plus a breathing switch with a speed
 * bar and a brightness bar. The constructor builds two drawables shared by every row: a bitmap
 * decoded from a Base64 text asset for the colour bar track, and a bordered rectangle for the
 * fields. getView inflates a fresh row, fills it from its item and attaches listeners that write
 * each change straight back into that same LampLightInfo, so getData returns the edited values.
 */
package cc.dordenix.chirp.p735.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.p735.entity.LampLightInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class LampLightAdapter extends BaseAdapter {
    List<LampLightInfo> data;
    Context context;
    /**
     * Progress drawable decoded from the asset and set on all three colour bars of every row; it
     * stays null if reading or decoding fails.
     */
    Drawable sbDrawable;
    /**
     * One bordered, filled rectangle used as the background of the three number fields and the hex
     * text in every row.
     */
    GradientDrawable drawable;

    public LampLightAdapter(Context context, List<LampLightInfo> data) {
        InputStream inputStream;
        // Reads the asset line by line and joins the lines with no separator, so line breaks in
        // the file do not end up inside the Base64 text.
        try {
            inputStream = context.getAssets().open("color_bar_base64_txt.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder base64Builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                base64Builder.append(line);
            }
            inputStream.close();
            // Strips the data URI prefix when present so only the Base64 payload is decoded; the
            // decoded bytes are then turned into a bitmap.
            String base64String = base64Builder.toString().replace("data:image/png;base64,", "");
            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            Bitmap thumbBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            sbDrawable = new BitmapDrawable(context.getResources(), thumbBitmap);
        } catch (Exception e) {
            e.printStackTrace();

        }

        // The field background is a rectangle with a 1dp stroke in color_29ffffff and a
        // color_282B32 fill.
        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen._1dp), context.getResources().getColor(R.color.color_29ffffff));
        drawable.setColor(context.getResources().getColor(R.color.color_282B32));

        this.data = data;
        this.context = context;
    }

    /**
     * Returns the same list given to the constructor, which the row listeners update in place.
     */
    public List<LampLightInfo> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LampLightInfo item = data.get(position);
        // Each call inflates a new row and does not reuse the passed convertView, so every call
        // attaches a fresh set of listeners to fresh views.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_lamp_light, null);
        EditText rTv, gTv, bTv;
        TextView rgbValue;
        SeekBar rSeekbar, gSeekbar, bSeekbar;
        RelativeLayout rgbLayout, breathingSpeedLayout;
        CheckBox checkBox;
        SeekBar brightness;
        SeekBar breathSpeed;
        rTv = convertView.findViewById(R.id.r_text_view);
        gTv = convertView.findViewById(R.id.g_text_view);
        bTv = convertView.findViewById(R.id.b_text_view);
        rSeekbar = convertView.findViewById(R.id.r_seekbar);
        rgbLayout = convertView.findViewById(R.id.rgb_layout);
        rgbValue = convertView.findViewById(R.id.rgb_value);
        gSeekbar = convertView.findViewById(R.id.g_seekbar);
        bSeekbar = convertView.findViewById(R.id.b_seekbar);
        checkBox = convertView.findViewById(R.id.cb_breathing_light);
        brightness = convertView.findViewById(R.id.light_brightness);
        breathingSpeedLayout = convertView.findViewById(R.id.breathing_speed_layout);
        breathSpeed = convertView.findViewById(R.id.light_brightness_speed_bar);
        //设置输入框背景
        rTv.setBackground(drawable);
        gTv.setBackground(drawable);
        bTv.setBackground(drawable);
        rgbValue.setBackground(drawable);
        //设置滑动条背景
        rSeekbar.setProgressDrawable(sbDrawable);
        gSeekbar.setProgressDrawable(sbDrawable);
        bSeekbar.setProgressDrawable(sbDrawable);
        // Bars and fields start from the item's stored channel values.
        rSeekbar.setProgress(item.getR());
        gSeekbar.setProgress(item.getG());
        bSeekbar.setProgress(item.getB());
        rTv.setText(item.getR() + "");
        gTv.setText(item.getG() + "");
        bTv.setText(item.getB() + "");

        // Each watcher parses its field as an integer and moves the matching bar; an empty field
        // leaves the bar unchanged. Moving the bar runs that bar's listener below, which writes
        // the number back into the field and stores it in the item.
        rTv.addTextChangedListener(new OnTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (s != null) {
                    String rV = s.toString();
                    if (!TextUtils.isEmpty(rV)) {
                        rSeekbar.setProgress(Integer.valueOf(rV));
                    }
                }
            }

        });
        gTv.addTextChangedListener(new OnTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (s != null) {
                    String gV = s.toString();
                    if (!TextUtils.isEmpty(gV)) {
                        gSeekbar.setProgress(Integer.valueOf(gV));
                    }
                }
            }

        });
        bTv.addTextChangedListener(new OnTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (s != null) {
                    String bV = s.toString();
                    if (!TextUtils.isEmpty(bV)) {
                        bSeekbar.setProgress(Integer.valueOf(bV));
                    }
                }
            }

        });
        // The swatch and hex text show the current colour; for example r=255, g=128, b=0 gives an
        // orange fill and the text "ff8000", each channel as two lowercase hex digits.
        rgbLayout.setBackgroundColor(Color.rgb(item.getR(), item.getG(), item.getB()));
        rgbValue.setText(String.format("%02x%02x%02x", item.getR(), item.getG(), item.getB()));

        // Each bar listener ignores fromUser, so it runs both for drags and for setProgress calls
        // from the fields; it updates its field, stores the channel in the item and recomputes the
        // swatch and hex text from all three channels.
        rSeekbar.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rTv.setText(progress + "");
                item.setR(progress);
                rgbLayout.setBackgroundColor(Color.rgb(item.getR(), item.getG(), item.getB()));
                rgbValue.setText(String.format("%02x%02x%02x", item.getR(), item.getG(), item.getB()));

            }
        });
        gSeekbar.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                gTv.setText(progress + "");
                item.setG(progress);
                rgbLayout.setBackgroundColor(Color.rgb(item.getR(), item.getG(), item.getB()));
                rgbValue.setText(String.format("%02x%02x%02x", item.getR(), item.getG(), item.getB()));

            }
        });
        bSeekbar.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bTv.setText(progress + "");
                item.setB(progress);
                rgbLayout.setBackgroundColor(Color.rgb(item.getR(), item.getG(), item.getB()));
                rgbValue.setText(String.format("%02x%02x%02x", item.getR(), item.getG(), item.getB()));
            }
        });
        // A breath switch value of 1 means on and any other value shows it off. The starting state
        // is applied before the listener is attached, so this setChecked does not write back into
        // the item.
        checkBox.setChecked(item.getBreathSwitch() == 1);
        if (checkBox.isChecked()) {
            breathingSpeedLayout.setVisibility(View.VISIBLE);
            checkBox.setBackground(context.getResources().getDrawable(R.mipmap.switch_btn_open));
        } else {
            breathingSpeedLayout.setVisibility(View.GONE);
            checkBox.setBackground(context.getResources().getDrawable(R.mipmap.switch_btn_close));
        }
        // Toggling stores 1 or 0 in the item, swaps the switch image and shows or hides the
        // breathing speed bar.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkBox.setBackground(context.getResources().getDrawable(R.mipmap.switch_btn_open));
                item.setBreathSwitch(1);
                breathingSpeedLayout.setVisibility(View.VISIBLE);
            } else {
                checkBox.setBackground(context.getResources().getDrawable(R.mipmap.switch_btn_close));
                item.setBreathSwitch(0);
                breathingSpeedLayout.setVisibility(View.GONE);
            }

        });
        //亮度
        brightness.setProgress(item.getBrightness());
        // The brightness and breathing speed bars write their progress straight into the item and
        // change nothing else in the row.
        brightness.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                item.setBrightness(progress);
            }


        });

        breathSpeed.setProgress(item.getBreathSpeed());
        breathSpeed.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                item.setBreathSpeed(progress);
            }


        });
        return convertView;
    }


    /**
     * Empty TextWatcher base so the anonymous watchers above need to override only
     * afterTextChanged.
     */
    static class OnTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Empty seek bar listener base so callers override only onProgressChanged; touch start and
     * stop do nothing.
     */
    static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
