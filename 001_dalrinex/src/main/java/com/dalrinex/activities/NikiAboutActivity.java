/*
 * Builds an About screen whose rows open in-app web pages, a video player or an email chooser, and
 * logs some of the taps through Analytics. onCreate inflates the layout, styles the toolbar from
 * stored Preferences through setupToolbar, then finds each row and attaches a click listener. Each
 * listener only starts another activity and keeps no state beyond the view fields. The web rows
 * all launch NikiWebActivity and pass the page address under the "url_string" extra.
 */
package com.dalrinex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.dalrinex.R;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.Preferences;
import com.dalrinex.widgets.NikiCustomTextView;

public class NikiAboutActivity extends NikiBaseActivity
{
    private NikiCustomTextView titleView;

    private NikiCustomTextView faqView;
    private NikiCustomTextView nameNikiView;
    private NikiCustomTextView termsAndConditionsView;
    private NikiCustomTextView contactUsView;
    private NikiCustomTextView howNikiWorksView;
    private ImageView imageNikiView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requested right away so it applies to this activity's opening transition; the first
        // resource animates the incoming screen and the second the outgoing one.
        overridePendingTransition(R.anim.com_dalrinex_activity_right_in, R.anim.com_dalrinex_activity_close_scale);

        setContentView(R.layout.niki_activity_about);
        // Must run after setContentView, since it looks up toolbar views that exist only once the
        // layout is inflated.
        setupToolbar();

        howNikiWorksView = (NikiCustomTextView) findViewById(R.id.niki_tvHowNikiWorks);
        howNikiWorksView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the video screen, then records the tap under a fixed label.
                startActivity(new Intent(NikiAboutActivity.this, NikiVideoPlayerActivity.class));
                Analytics.trackButtonTap(NikiAboutActivity.this,"How Orbly Works");
            }
        });

        termsAndConditionsView = (NikiCustomTextView) findViewById(R.id.niki_tvTermsAndConditions);
        termsAndConditionsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(NikiAboutActivity.this, NikiWebActivity.class);
                // The web screen receives its page through this extra key, and every web row below
                // uses the same key.
                intent.putExtra("url_string", "https://orbly.example/terms");
                startActivity(intent);

                Analytics.trackButtonTap(NikiAboutActivity.this,"terms and conditions");

            }
        });

        contactUsView = (NikiCustomTextView) findViewById(R.id.niki_tcContactsUs);
        contactUsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the video, terms and FAQ rows, this row logs no tap event.
                sendContactEmail();
            }
        });

        faqView = (NikiCustomTextView) findViewById(R.id.niki_tvFAQ);
        faqView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(NikiAboutActivity.this, NikiWebActivity.class);
                intent.putExtra("url_string", "https://help.orbly.example/hc/en-us");
                startActivity(intent);

                Analytics.trackButtonTap(NikiAboutActivity.this,"FAQ");

            }
        });
        // The name text and the image are two targets for one action: both open the same home
        // page, and neither logs a tap.
        nameNikiView = (NikiCustomTextView) findViewById(R.id.nameNiki);
        imageNikiView = (ImageView) findViewById(R.id.imageNiki);
        nameNikiView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(NikiAboutActivity.this, NikiWebActivity.class);
                intent.putExtra("url_string", "https://orbly.example/");
                startActivity(intent);
            }
        });
        imageNikiView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(NikiAboutActivity.this, NikiWebActivity.class);
                intent.putExtra("url_string", "https://orbly.example/");
                startActivity(intent);
            }
        });

    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        titleView = (NikiCustomTextView) findViewById(R.id.niki_title);
        titleView.setText("About");
        // A stored value of 0 is treated as unset, so the layout's own title colour stays in
        // place.
        if (Preferences.getInstance(this).getInt("niki-title-color") != 0) titleView.setTextColor(Preferences.getInstance(this).getInt("niki-title-color"));
        if (Preferences.getInstance(this).getInt("niki-back-icon") != 0)
        {
            toolbar.setNavigationIcon(Preferences.getInstance(this).getInt("niki-back-icon"));
        }
        else
        {
            toolbar.setNavigationIcon(R.drawable.ic_niki_back);
        }
        // The custom logo appears only when the stored gravity differs from Gravity.CENTER and a
        // non-zero drawable id is stored; otherwise the logo view keeps its layout visibility.
        if (Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER)
        {
            if (Preferences.getInstance(this).getInt("niki-logo-resource") != 0)
            {
                ImageView logo = (ImageView) findViewById(R.id.niki_logo);
                logo.setImageResource(Preferences.getInstance(this).getInt("niki-logo-resource"));
                logo.setVisibility(View.VISIBLE);
            }
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The back arrow closes this screen and returns to whatever started it.
                finish();
            }
        });

    }

    /**
     * Opens a system chooser for an ACTION_SEND intent with one recipient and a fixed subject. Any
     * exception thrown while building or starting it is caught and ignored, so the tap then has no
     * visible effect.
     */
    private void sendContactEmail()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@orbly.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Orbly");
            startActivity(Intent.createChooser(intent, "Send Email"));
        }
        catch (Exception e)
        {
            return;
        }

    }
}
