/*
 * Builds the water-level view of a fragment by inflating the mainwater layout and giving the wave
 * view and the empty-state image the same screen-relative margins. It then sets the wave's border,
 * wraps the wave in a WaveHelper, and hangs a vertical line just below the image.
 */
package src.filter.iwater;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FragmentMainwater extends Fragment {
    View view;
    private int mBorderColor = Color.parseColor("#44FFFFFF");
    private int mBorderWidth = 10;
    WaveHelper mWaveHelper;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mainwater, container, false);
        WaveView wave=(WaveView)view.findViewById(R.id.wave);
        ImageView waterempty=(ImageView)view.findViewById(R.id.waterempty);
        View verline=view.findViewById(R.id.verline);
        //size
        int mleft=(int)(Commomparms.screen_width*0.103),
                mright=(int)(Commomparms.screen_width*0.103),
                mtop=(int)(Commomparms.screen_hight*0.12),
                mbottom=(int)(Commomparms.screen_hight*0.214);
        ViewGroup.MarginLayoutParams mlp=new ViewGroup.MarginLayoutParams(wave.getLayoutParams());
        mlp.setMargins(mleft,mtop,mright,mbottom);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(mlp);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        wave.setLayoutParams(lp);
        // Both views receive the same params object, so a later change to it moves both.
        waterempty.setLayoutParams(lp);
        wave.setBorder(mBorderWidth, mBorderColor);
        Log.e("ed","setWaterLevelRatio="+wave.getWaterLevelRatio());
        mWaveHelper = new WaveHelper(wave);
        //topview line
        int ltop=(int)(Commomparms.screen_hight*0.001);

        ViewGroup.MarginLayoutParams llp=new ViewGroup.MarginLayoutParams(verline.getLayoutParams());
        llp.setMargins(llp.leftMargin,ltop,llp.rightMargin,llp.bottomMargin);
        RelativeLayout.LayoutParams llp1=new RelativeLayout.LayoutParams(llp);
        llp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // BELOW anchors the line under the image, with a top gap of 0.1% of height.
        llp1.addRule(RelativeLayout.BELOW,R.id.waterempty);
        verline.setLayoutParams(llp1);
        return view;

    }
}
