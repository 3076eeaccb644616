/*
 * Intro page that tells the user their powers. After inflating and binding, it applies the body
 * typeface to four labels. If a current toy exists, it reads two power names from the selected
 * profile, writes them in upper case into the detail label, and shows the matching icons.
 * Otherwise the layout's own text and images stay as they are.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class IntroThreeView extends AutoRelativeLayout
{
    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;

    @Bind(R.id.standDownLabel)
    TextView standDownLabel;

    @Bind(R.id.tryLabel)
    TextView tryLabel;

    @Bind(R.id.powerIcon)
    ImageView powerIcon;

    @Bind(R.id.powerIconOverlay)
    ImageView powerIconOverlay;

    @Bind(R.id.tipSecDetailLabel)
    TextView tipSecDetailLabel;

    public IntroThreeView(Context context)
    {
        super(context);
        init();
    }

    public IntroThreeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public IntroThreeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();

    }

    private void init()
    {
        inflate(getContext(), R.layout.v4_intro_three, this);

        if(!isInEditMode())
        {
            ButterKnife.bind(this);
            setupViews();
        }
    }

    public void setupViews()
    {
        tryLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        standDownLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));

        // The presence check is made on the current toy, but the values are read from
        // ProfileManager's selected profile.
        if(CharacterManager.getInstance().getCurrentToy() != null)
        {
            Profile profile = ProfileManager.getSelectedProfile();

            String powerOne = profile.getString("powerOne");
            String powerTwo = profile.getString("powerTwo");

            // For example, powerOne "fire" and powerTwo "blast" produce "Your super power is FIRE
            // BLAST!".
            tipDetailLabel.setText(String.format("Your super power is %s %s!", powerOne.toUpperCase(), powerTwo.toUpperCase()));

            // Lookups use the lowercased names, so "FIRE" is looked up as "fire"; -1 means no icon
            // was found.
            int powerIconResource = AppUtils.getPowerIcon(powerOne.toLowerCase());
            int attackIconResource = AppUtils.getAttackIcon(powerTwo.toLowerCase());

            // The two icons are set only together, so a new icon is never shown next to a layout
            // default.
            if(powerIconResource != -1 && attackIconResource != -1)
            {
                powerIcon.setImageResource(powerIconResource);
                powerIconOverlay.setImageResource(attackIconResource);
            }
        }
    }
}
