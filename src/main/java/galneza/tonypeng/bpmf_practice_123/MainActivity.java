/*
 * Shows one BPMFRelativeLayout as the whole content view and starts it from the launching Intent's
 * extras. It forwards pause and resume so the layout's playback follows the activity's lifecycle.
 * Static fields hold the screen width, the theme and a sound counter, which the layout shares.
 */
package galneza.tonypeng.bpmf_practice_123;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    /**
     * The display width in px. BPMFRelativeLayout picks its point table and label size from it.
     */
    public static int screenWidth;
    /**
     * 0, 1 or 2: picks the practice screen's background.
     */
    public static int theme = 0;
    /**
     * Counts the sounds BPMFRelativeLayout has played.
     */
    public static int clickCount = 0;

    private BPMFRelativeLayout bpmfLayout;

    /**
     * Shows the practice screen and starts it in the Intent's "mode" (default 0). With a "bpmf"
     * extra it starts on that character, and in mode 2 the activity closes once it is traced.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is built, so the width is already in place whenever the layout
        // reads it.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        bpmfLayout = new BPMFRelativeLayout(this);
        setContentView(bpmfLayout);
        // Registered before either start call, so any finish the layout reports after starting
        // reaches this listener and closes the activity.
        bpmfLayout.setOnBPMFRelativeLayoutListener(new BPMFRelativeLayout.OnSequenceFinishedListener() {
            @Override
            public void onFinished() {
                finish();
            }
        });
        Intent intent = getIntent();
        int mode = intent.getIntExtra("mode", 0);
        String bpmf = intent.getStringExtra("bpmf");
        if (bpmf == null) {
            bpmfLayout.startWithMode(mode);
        } else {
            bpmfLayout.initialize(mode, bpmf);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses whenever the activity leaves the foreground, and onResume restarts it.
        bpmfLayout.pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bpmfLayout.resumePlayback();
    }
}
