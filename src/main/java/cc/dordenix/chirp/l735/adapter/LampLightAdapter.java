/*
 * Shows one editable lamp colour setting per LampLightInfo: red, green and blue each appear as a
 * number field and a seek bar kept in step, with a preview swatch and hex code, plus a breathing
 * switch, brightness and breathing speed. Every edit is written straight into the bound item, so
 * the list returned by getData holds the user's current values. The constructor loads a colour bar
 * image and a shared bordered background once, and getView reuses both for each row it builds.
 */
package cc.dordenix.chirp.l735.adapter;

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
import cc.dordenix.chirp.l735.entity.LampLightInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class LampLightAdapter extends BaseAdapter {

    Context context;
    List<LampLightInfo> data;
    /**
     * Progress image for all three colour bars; stays null if the asset cannot be read or decoded.
     */
    Drawable sbDrawable;
    /**
     * One bordered dark rectangle used as the background of every number field and hex label.
     */
    GradientDrawable drawable;

    /**
     * Reads the asset line by line, strips the data URI prefix and decodes the rest as base64 into
     * a bitmap.
     */
    public LampLightAdapter(Context context, List<LampLightInfo> data) {
        // The colour bar image for the seek bars is stored in assets as a base64 data URI
        try {
            InputStream inputStream = context.getAssets().open("color_bar_base64_txt.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined with no separator, so a base64 body split over several lines is
            // decoded as one string.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();
            String base64Str = sb.toString().replace("data:image/png;base64,", "");
            byte[] base64 = Base64.decode(base64Str, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(base64, 0, base64.length);
            sbDrawable = new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen._1dp),
                context.getResources().getColor(R.color.color_29ffffff));
        drawable.setColor(context.getResources().getColor(R.color.color_282B32));

        this.data = data;
        this.context = context;
    }

    /**
     * Returns the same list the adapter was built with, whose items the row listeners change in
     * place.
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
        final LampLightInfo item = data.get(position);
        // A new row is inflated on every call and convertView is never reused, so each returned
        // row gets fresh listeners bound to this position's item only.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_lamp_light_l735, null);
        final EditText r = convertView.findViewById(R.id.r_text_view);
        final EditText g = convertView.findViewById(R.id.g_text_view);
        final EditText b = convertView.findViewById(R.id.b_text_view);
        final TextView rgb = convertView.findViewById(R.id.rgb_value);
        final RelativeLayout rgbLayout = convertView.findViewById(R.id.rgb_layout);
        final SeekBar rSeekbar = convertView.findViewById(R.id.r_seekbar);
        final SeekBar gSeekbar = convertView.findViewById(R.id.g_seekbar);
        final SeekBar bSeekbar = convertView.findViewById(R.id.b_seekbar);
        final CheckBox breathLight = convertView.findViewById(R.id.cb_breathing_light);
        final SeekBar lightBrightness = convertView.findViewById(R.id.light_brightness);
        final RelativeLayout breathingSpeedLayout = convertView.findViewById(R.id.breathing_speed_layout);
        final SeekBar lightBrightnessSpeedBar = convertView.findViewById(R.id.light_brightness_speed_bar);

        // The same drawable instance is set on all four views of every row.
        r.setBackground(drawable);
        g.setBackground(drawable);
        b.setBackground(drawable);
        rgb.setBackground(drawable);

        rSeekbar.setProgressDrawable(sbDrawable);
        gSeekbar.setProgressDrawable(sbDrawable);
        bSeekbar.setProgressDrawable(sbDrawable);

        // Progress and text are set before any listener is attached, so filling the row writes
        // nothing back into the item.
        rSeekbar.setProgress(item.getR());
        gSeekbar.setProgress(item.getG());
        bSeekbar.setProgress(item.getB());

        r.setText(item.getR() + "");
        g.setText(item.getG() + "");
        b.setText(item.getB() + "");

        // Typing a number moves the bar; the bar clamps it to its range and its listener then
        // writes the value back into the field, the item and the preview. The text it sets fires
        // this watcher again, but setProgress with an unchanged value calls no listener, which
        // ends the loop.
        r.addTextChangedListener(new OnTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (null != s) {
                    String value = s.toString();
                    if (!TextUtils.isEmpty(value)) {
                        rSeekbar.setProgress(Integer.valueOf(value));
                    }
                }
            }
        });
        g.addTextChangedListener(new OnTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (null != s) {
                    String value = s.toString();
                    if (!TextUtils.isEmpty(value)) {
                        gSeekbar.setProgress(Integer.valueOf(value));
                    }
                }
            }
        });
        b.addTextChangedListener(new OnTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (null != s) {
                    String value = s.toString();
                    if (!TextUtils.isEmpty(value)) {
                        bSeekbar.setProgress(Integer.valueOf(value));
                    }
                }
            }
        });

        // Color.rgb takes each channel in 0 to 255; the label shows two lower-case hex digits per
        // channel, so r 255, g 128, b 0 becomes ff8000.
        rgbLayout.setBackgroundColor(Color.rgb(item.getR(), item.getG(), item.getB()));
        rgb.setText(String.format("%02x%02x%02x", item.getR(), item.getG(), item.getB()));

        // Runs for user drags and for progress set from the field alike, since fromUser is not
        // checked, and keeps item, number field and preview in step.
        rSeekbar.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                r.setText(progress + "");
                item.setR(progress);
                rgbLayout.setBackgroundColor(Color.rgb(item.getR(), item.getG(), item.getB()));
                rgb.setText(String.format("%02x%02x%02x", item.getR(), item.getG(), item.getB()));
            }
        });

        gSeekbar.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                g.setText(progress + "");
                item.setG(progress);
                rgbLayout.setBackgroundColor(Color.rgb(item.getR(), item.getG(), item.getB()));
                rgb.setText(String.format("%02x%02x%02x", item.getR(), item.getG(), item.getB()));
            }
        });

        bSeekbar.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                b.setText(progress + "");
                item.setB(progress);
                rgbLayout.setBackgroundColor(Color.rgb(item.getR(), item.getG(), item.getB()));
                rgb.setText(String.format("%02x%02x%02x", item.getR(), item.getG(), item.getB()));
            }
        });
        // The switch state is set before its listener is attached, so this only draws the saved
        // state; the background image is swapped by hand for on and off.
        breathLight.setChecked(item.getBreathSwitch() == 1);
        if (breathLight.isChecked()) {
            breathingSpeedLayout.setVisibility(View.VISIBLE);
            breathLight.setBackground(context.getResources().getDrawable(R.mipmap.switch_btn_open));
        } else {
            breathingSpeedLayout.setVisibility(View.GONE);
            breathLight.setBackground(context.getResources().getDrawable(R.mipmap.switch_btn_close));
        }
        // A toggle stores 1 or 0 as the item's breath switch and shows the speed row only while it
        // is on.
        breathLight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                breathLight.setBackground(context.getResources().getDrawable(R.mipmap.switch_btn_open));
                item.setBreathSwitch(1);
                breathingSpeedLayout.setVisibility(View.VISIBLE);

            } else {
                breathLight.setBackground(context.getResources().getDrawable(R.mipmap.switch_btn_close));
                item.setBreathSwitch(0);
                breathingSpeedLayout.setVisibility(View.GONE);
            }
        });
        // Brightness and breathing speed are stored exactly as the bar's progress, with no
        // scaling.
        lightBrightness.setProgress(item.getBrightness());
        lightBrightness.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                item.setBrightness(progress);
            }
        });
        lightBrightnessSpeedBar.setProgress(item.getBreathSpeed());
        lightBrightnessSpeedBar.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                item.setBreathSpeed(progress);
            }
        });

        return convertView;
    }

    /**
     * Empty base listener so the row code can override only onProgressChanged.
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

    /**
     * Empty base watcher so the row code can override only afterTextChanged.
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
}
