/*
 * Shows drawable resources looked up by name, each row holding an image sized by one shared
 * percentage and the name as text. scaleBy changes that percentage and calls notifyDataSetChanged,
 * so every visible row is rebound at the new size.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.animation.AppLog;
import app.animation.DrawableUtils;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

@SuppressWarnings("rawtypes")
public class ImageDemoAdapter  extends BaseAdapter {

    // var

    private List<String> imageNames = new ArrayList<String>();
    /**
     * A percentage of each drawable's intrinsic size; 100 draws it at natural size.
     */
    public float scale = 100;
    Context context;

    // constructor

    public ImageDemoAdapter(Context context, List<String> imageNames) {
        this.context = context;
        this.imageNames.addAll(imageNames);
    }

    @Override
    public String getItem(int position) {
        return imageNames.get(position);
    }

    public void scaleBy(float scaleFactor) {
        // The change is applied only if the result stays above zero: from 100, scaleBy(-30) gives
        // 70, but scaleBy(-100) is ignored.
        if(scale + scaleFactor > 0) {
            this.scale += scaleFactor;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return imageNames.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the order of the copied list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if(view == null) {
            view = BaseActivity.getInflater(context).inflate(R.layout.vmg_demo_layout, null);
        }
        if(view == null) {
			AppLog.warn("getView", "!view null VMGDemoAdapter");
        }

        String imageName = imageNames.get(position);

        // изображение

        ImageView icon = (ImageView)view.findViewById(R.id.vmgImageView);

        // getIdentifier returns 0 when no drawable has that name in the app's package.
        int vect_id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        Drawable d = DrawableUtils.getDrawable(context, vect_id);

        if(d != null) {
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            // Both sides are scaled and truncated to int: a 48px wide drawable at scale 70 gets 48
            // * 70 / 100 = 33.6, so 33px.
            layoutParams.width = (int)((float)d.getIntrinsicWidth() * scale / 100f);
            layoutParams.height = (int)((float)d.getIntrinsicHeight() * scale / 100f);
            icon.setLayoutParams(layoutParams);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setImageDrawable(d);
        }

        TextView fileName = (TextView)view.findViewById(R.id.vmgImageFileName);
        if(fileName != null) {
            fileName.setText(imageName);
        }

        return view;
    }
}
