/*
 * Shows the wave view as a standalone activity using the same layout as FragmentMainwater, but
 * with a larger top margin and a zero-width border. It also ties the wave animation to the
 * activity's lifecycle.
 */
package src.filter.iwater;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Mainwater extends AppCompatActivity {
    private WaveHelper mWaveHelper;
    private int mBorderColor = Color.parseColor("#44FFFFFF");
    private int mBorderWidth = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainwater);
        WaveView wave=(WaveView)findViewById(R.id.wave);
        //size
        int mleft=(int)(Commomparms.screen_width*0.103),
                mright=(int)(Commomparms.screen_width*0.103),
                mtop=(int)(Commomparms.screen_hight*0.211),
                mbottom=(int)(Commomparms.screen_hight*0.214);
        ViewGroup.MarginLayoutParams mlp=new ViewGroup.MarginLayoutParams(wave.getLayoutParams());
        mlp.setMargins(mleft,mtop,mright,mbottom);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(mlp);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        wave.setLayoutParams(lp);
        wave.setBorder(mBorderWidth, mBorderColor);
        Log.e("ed","setWaterLevelRatio="+wave.getWaterLevelRatio());
        mWaveHelper = new WaveHelper(wave);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // onCreate runs before onResume and onPause, so mWaveHelper is set here; pausing stops the
        // animation and resuming restarts it.
        mWaveHelper.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWaveHelper.start();
    }
}
