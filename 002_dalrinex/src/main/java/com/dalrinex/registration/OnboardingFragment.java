/*
 * Shows the onboarding carousel: pages come from a JSON string stored under onboard-data-list, a
 * row of dots marks the current page, and a timer advances the pager every four seconds until the
 * user drags it. Views are looked up in the host activity after the layout is inflated, and the
 * start button asks the host activity for page 1. The timer field is static, so all instances
 * share it.
 */
package com.dalrinex.registration;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrinex.R;
import com.dalrinex.adapters.OnBoardPagerAdapter;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.models.OnBoardData;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnboardingFragment extends Fragment {
    private ViewPager viewPager;
    private OnBoardPagerAdapter pagerAdapter;
    private LinearLayout dotsContainer;
    private ImageView[] dotViews;
    /**
     * Set to null when a drag cancels it; onDestroyView cancels it but keeps the reference.
     */
    private static Timer autoScrollTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.niki_onboarding_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            dotsContainer = (LinearLayout) getActivity().findViewById(R.id.onboardingDotsContainer);
            viewPager = (ViewPager) getActivity().findViewById(R.id.onBoardingViewPager);
            pagerAdapter = new OnBoardPagerAdapter(getActivity());
            Button button = (Button) getActivity().findViewById(R.id.startChattingButton);
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedMedium.ttf");
            button.setTypeface(typeface);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NikiRegisterActivity) getActivity()).showFragment(1);
                }
            });
            setupPageListener();
            loadOnboardData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupPageListener() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (ImageView dot : dotViews) {
                    dot.setImageResource(R.drawable.unselected_dot);
                }
                dotViews[position].setImageResource(R.drawable.selected_dot);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Stop auto-scrolling once the user drags the pager
                if (state == ViewPager.SCROLL_STATE_DRAGGING && autoScrollTimer != null) {
                    autoScrollTimer.cancel();
                    autoScrollTimer = null;
                }
            }
        });
    }

    /**
     * Expects an object with an images array, such as {"images":[...]}, which Gson maps to
     * OnBoardData items. A missing key or bad JSON leaves the pager empty with no dots. An empty
     * array makes dotViews[0] throw, which is caught before auto-scroll starts.
     */
    private void loadOnboardData() {
        try {
            String jsonOnboardData = PreferenceStore.getInstance(getActivity()).getString("onboard-data-list");
            if (jsonOnboardData != null) {
                JSONObject jsonObject = new JSONObject(jsonOnboardData);
                if (jsonObject != null && jsonObject.has("images")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("images");
                    if (jsonArray != null) {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<OnBoardData>>() {
                        }.getType();
                        List<OnBoardData> onBoardData = gson.fromJson(jsonArray.toString(), listType);
                        if (onBoardData != null) {
                            pagerAdapter.setData(onBoardData);
                            createDots(onBoardData);
                            dotViews[0].setImageResource(R.drawable.selected_dot);
                            startAutoScroll();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops auto-scroll with the view, since the timer task would otherwise keep posting page
        // changes.
        super.onDestroyView();
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Creates one ImageView per page with 5 px side margins. The container is raised above its
     * siblings so the dots stay visible over the pager.
     */
    private void createDots(List<OnBoardData> onBoardData) {
        dotViews = new ImageView[onBoardData.size()];
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 5, 0);
            dotViews[i].setLayoutParams(params);
            dotViews[i].setImageResource(R.drawable.unselected_dot);
            // Tapping a dot only makes it fully opaque; it does not change the page.
            dotViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setAlpha(1);
                }
            });
            dotsContainer.addView(dotViews[i]);
            dotsContainer.bringToFront();
        }
    }

    /**
     * The first move comes after 4 s and then every 4 s on the timer thread, with each step posted
     * to the UI thread where the ViewPager must be changed. The task keeps its own counter
     * starting at 0, so with three pages it shows 1, 2, 0, 1 and so on.
     */
    private void startAutoScroll() {
        autoScrollTimer = new Timer();
        autoScrollTimer.scheduleAtFixedRate(new TimerTask() {
            int currentPage;
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPage >= pagerAdapter.getCount() - 1) {
                            currentPage = 0;
                        } else {
                            currentPage++;
                        }
                        viewPager.setCurrentItem(currentPage, true);
                    }
                });
            }
        }, 4000, 4000);
    }
}
