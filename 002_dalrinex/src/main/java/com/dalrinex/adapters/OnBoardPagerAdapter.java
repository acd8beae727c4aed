/*
 * Feeds a pager with onboarding pages. setData copies a list of OnBoardData into the adapter's own
 * list and refreshes. instantiateItem inflates one page per position, fills its image from the SDK
 * image cache and sets its title and subtitle. destroyItem removes the page again. The inflated
 * View is itself the key object the pager tracks, so isViewFromObject only needs an identity
 * check.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.models.OnBoardData;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;

public class OnBoardPagerAdapter extends PagerAdapter {

    private Context context;
    private List<OnBoardData> data;
    private LayoutInflater inflater;

    public OnBoardPagerAdapter(Context context) {
        data = new ArrayList<>();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the entries instead of keeping the caller's list, so later changes to that list reach
     * the pager only through another setData call; a null list makes addAll throw
     * NullPointerException.
     */
    public void setData(List<OnBoardData> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false so that the page is added to the container only once,
        // by the explicit addView below.
        View view = inflater.inflate(R.layout.niki_item_onboarding, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.onBoardingImage);
        NikiCustomTextView headerText = (NikiCustomTextView) view.findViewById(R.id.onBoardingTitle);
        NikiCustomTextView subHeaderText = (NikiCustomTextView) view.findViewById(R.id.onBoardingSubTitle);

        OnBoardData info = this.data.get(position);

        if(info != null) {
            // Only an image already in the cache is shown; on a miss the layout's own image stays,
            // and no fetch starts here.
            Bitmap b = SdkInstance.getInstance(context).getImageCache().get(info.getLink());
            if(b != null) {
                imageView.setImageBitmap(b);
            }
            headerText.setText(info.getTitle());
            subHeaderText.setText(info.getSubtitle());
        }


        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of niki_item_onboarding to be a RelativeLayout; object is the
        // view that instantiateItem returned for this position.
        container.removeView((RelativeLayout) object);
    }
}
