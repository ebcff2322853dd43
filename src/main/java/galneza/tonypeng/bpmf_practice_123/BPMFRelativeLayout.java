/*
 * Shows one BPMF character large in the middle of the layout, with a row of small point views over
 * it that the user traces in order, and lets those points be moved and saved. initialize must run
 * first: it loads the sounds, fills presetEntries from SharedPreferences or presetData, and builds
 * the label and edit panel. cycleCharacter picks a character and plays its sound, then
 * startPlayback runs a timed demo through run and advanceStep. Afterwards the points are rebuilt
 * for the user, whose touches on the label advance currentStep. A finished character schedules
 * advanceTask, which moves to the next character. currentIndex, currentStep, pointViews and
 * playingSequence are shared across these steps.
 */
package galneza.tonypeng.bpmf_practice_123;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The view is its own click listener for the edit panel buttons and its own touch listener for
 * point views in edit mode. It is also the Runnable that tickHandler calls for each step of the
 * demo.
 */
public class BPMFRelativeLayout extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, Runnable {

    /**
     * Source of the ids handed out by nextViewId; it starts at 1 and is shared by all instances.
     */
    private static final AtomicInteger nextViewIdCounter = new AtomicInteger(1);

    /**
     * The large character; every point view is aligned to its top-left corner, so point margins
     * are relative to the label.
     */
    public TextView bpmfLabel;
    /**
     * When true, touches on point views drag them and the label's touch handler does not consume
     * touches.
     */
    private boolean editable = false;
    private final boolean flagOne = false;
    private final boolean flagTwo = false;
    /**
     * 0 walks the characters in order, 1 walks them in shuffledOrder, and 2 calls the listener
     * instead of moving on (see cycleCharacter).
     */
    private int mode = 0;
    /**
     * Timer for the demo; tickInterval is the example sound's duration divided by the number of
     * points, set in startPlayback.
     */
    private Handler tickHandler;
    private int tickInterval;
    private Button addButton;
    private LinearLayout actionRow;
    private ImageView likeImage;
    private SoundPool soundPool;
    /**
     * Sound pool ids filled in by initialize; eatSoundId plays for each point the user traces and
     * rightSoundId when the character is complete.
     */
    int eatSoundId;
    int goSoundId;
    int rightSoundId;
    /**
     * The one-shot player from playSound. Its completion listener sets it back to null, so
     * pausePlayback and resumePlayback only act on a sound that is still playing.
     */
    private MediaPlayer effectPlayer;
    /**
     * Distance between the raw touch position and the point's margins at ACTION_DOWN, kept so a
     * dragged point stays at the same offset under the finger.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private Button deleteButton;
    private Button downButton;
    private Button editButton;
    private Button fontUpButton;
    private Button fontDownButton;
    private Button sizeUpButton;
    private Button sizeDownButton;
    private LinearLayout directionRow;
    private Button leftButton;
    private Button okButton;
    private LinearLayout editPanel;
    private Button rightButton;
    private Button upButton;
    /**
     * Index in pointViews of the next point to trace or demo; it equals pointViews.size() once all
     * points are done.
     */
    private int currentStep = 0;
    /**
     * Starts at -1 so the first cycleCharacter call increments it to 0. In mode 1 it is a position
     * in shuffledOrder, not a character index; getBPMFIndex converts it.
     */
    private int currentIndex = -1;
    /**
     * A permutation of 0 to 9 built once by shuffleOrder during initialize.
     */
    private ArrayList<Integer> shuffledOrder;
    /**
     * Side length of the first point that "+" adds when there are none; P+ and P- update it from
     * the existing points.
     */
    private int pointSize = 20;
    /**
     * Order in this list is tracing order; index 0 is traced first and is drawn on top after
     * rebuildPoints(1).
     */
    private ArrayList<AnimatedTextView> pointViews;
    /**
     * Comma-separated layout strings in the presetData format. loadConfigs fills the list,
     * saveCurrentConfig replaces or adds entries, and saveConfigs writes it back.
     */
    private ArrayList<String> presetEntries;

    /**
     * Entry fields as the code reads them: character index, text size in px (also compared with
     * the screen width), label width and height, point width and height, then x,y margin pairs,
     * one per point. For example "0,230,127,301,18,18,25,103,..." is character 0 at text size 230,
     * with 18 px points and the first point at margins 25,103. The table holds 60 entries, ten
     * characters for each of six text sizes.
     */
    private final String[] presetData = {
            "0,230,127,301,18,18,25,103,42,89,61,78,61,96,61,114,61,132,61,150,61,168,61,186,61,204,61,222",
            "1,230,127,301,18,18,17,86,35,78,53,75,71,79,83,91,87,109,85,127,76,143,66,158,54,171,43,184,31,197,18,210,13,224,31,224,49,224,67,224,85,224,103,224",
            "2,230,127,301,18,18,15,84,32,77,51,74,70,77,84,90,88,108,84,125,70,136,53,146,35,148,52,148,71,153,86,165,93,182,91,201,81,216,65,225,46,229,27,226,8,221",
            "3,230,127,301,18,18,65,83,55,98,46,114,36,129,26,144,17,159,7,173,3,186,21,187,39,187,57,187,75,187,93,187,111,187,80,76,80,94,80,112,80,130,80,148,80,166,80,184,80,202,80,220",
            "4,230,127,301,18,18,24,78,23,96,22,114,20,132,22,143,39,142,58,141,76,146,88,160,94,177,93,196,85,211,71,224,54,228,36,227,19,225,43,78,61,78,79,78",
            "5,230,127,301,18,18,86,75,68,75,50,80,35,90,24,104,18,121,15,139,14,158,15,177,18,195,26,211,40,224,58,228,76,224,89,212,96,195,97,176,92,158,79,143,61,139,45,143,32,153",
            "6,230,127,301,18,18,12,77,30,77,48,77,66,77,84,77,102,77,94,92,86,109,79,127,71,144,64,161,57,178,49,195,42,211,35,226",
            "7,230,127,301,18,18,85,86,70,77,54,74,36,78,23,89,19,107,24,124,38,137,54,145,70,154,85,165,94,181,95,199,87,215,72,224,54,227,36,224,20,215,14,197,16,177,27,162,42,152,58,143,74,135,86,122,91,104",
            "8,230,127,301,18,18,93,109,84,91,71,78,53,75,34,79,21,92,13,109,13,127,18,145,31,158,49,162,67,158,81,145,95,130,96,148,95,166,91,184,84,200,73,214,57,224,39,227,22,226",
            "9,230,127,301,18,18,53,74,35,80,22,94,15,112,13,130,13,149,13,168,16,187,22,205,32,221,50,228,68,224,84,213,92,197,95,178,97,159,96,139,95,120,91,102,82,86,71,77",

            "0,530,292,700,40,40,54,238,86,214,116,188,141,178,141,218,141,258,141,298,141,338,141,378,141,418,141,458,141,498",
            "1,530,292,700,40,40,37,199,74,181,114,173,154,178,186,204,202,242,199,282,184,319,163,352,137,382,109,412,81,441,57,470,30,497,24,514,64,514,104,514,144,514,184,514,224,514",
            "2,530,292,700,40,40,34,196,72,179,114,172,156,179,190,205,204,242,195,283,169,311,133,328,91,339,132,345,170,359,202,386,215,423,208,464,186,496,151,515,111,524,70,521,27,510",
            "3,530,292,700,40,40,153,191,132,226,110,259,90,294,64,326,43,358,19,393,7,430,47,430,87,430,127,430,167,430,207,430,247,430,185,176,185,216,185,256,185,296,185,336,185,376,185,416,185,456,185,496,185,536",
            "4,530,292,700,40,40,57,181,55,220,50,261,45,300,51,333,92,323,133,323,173,335,204,364,220,402,214,441,202,479,173,505,136,519,97,520,62,515,29,505,96,179,136,179,176,179",
            "5,530,292,700,40,40,199,173,160,173,121,180,85,198,61,227,45,264,38,304,34,345,32,386,36,428,49,467,72,500,110,518,151,517,190,503,214,472,223,433,225,393,212,353,180,325,141,317,102,326,73,351",
            "6,530,292,700,40,40,23,181,63,181,103,181,143,181,183,181,223,181,214,219,198,257,181,294,165,332,150,370,133,405,119,440,103,477,87,514",
            "7,530,292,700,40,40,183,186,142,173,102,176,65,193,42,228,47,269,67,304,101,327,139,344,177,364,206,392,222,428,217,467,193,499,158,516,119,522,81,515,48,491,32,455,34,417,53,381,86,357,120,336,157,320,191,298,209,261,208,221",
            "8,530,292,700,40,40,214,246,199,210,169,186,129,173,87,179,55,199,36,231,30,269,32,308,49,346,81,368,122,374,164,364,192,339,221,289,225,327,221,366,215,406,201,443,184,478,155,503,119,518,81,523,47,519",
            "9,530,292,700,40,40,124,172,84,181,54,206,38,242,31,281,28,321,28,362,31,402,37,439,50,475,75,506,113,519,149,519,183,501,205,468,218,430,222,391,225,351,224,311,216,271,207,230,188,198,160,177",

            "0,310,171,410,25,25,32,138,51,122,71,105,83,105,83,130,83,155,83,180,83,205,83,230,83,255,83,280,83,305",
            "1,310,171,410,25,25,22,115,44,104,69,99,94,105,111,123,117,148,114,173,102,195,86,215,70,233,54,251,38,269,21,286,16,300,41,300,66,300,91,300,116,300,141,300",
            "2,310,171,410,25,25,19,114,42,104,67,99,91,104,111,119,120,143,112,168,92,184,70,197,45,198,70,197,93,208,114,221,125,244,122,268,108,289,86,301,62,304,37,302,12,295",
            "3,310,171,410,25,25,86,113,74,135,60,156,46,177,32,198,18,219,4,240,4,250,29,250,54,250,79,250,104,250,129,250,154,250,107,103,107,128,107,153,107,178,107,203,107,228,107,253,107,278,107,303",
            "4,310,171,410,25,25,33,105,31,130,29,154,27,178,29,193,54,190,79,189,104,198,121,218,128,243,124,268,109,289,86,301,60,303,36,300,15,293,59,104,84,104,109,104",
            "5,310,171,410,25,25,114,101,89,101,65,109,44,122,32,142,24,165,20,189,20,214,20,238,24,263,36,285,57,300,82,304,106,297,123,279,131,256,130,231,121,208,104,190,80,186,58,190,42,205",
            "6,310,171,410,25,25,15,104,40,104,65,104,90,104,115,104,131,104,124,128,114,149,104,172,95,195,85,217,76,240,66,262,58,282,51,299",
            "7,310,171,410,25,25,115,117,93,104,68,100,43,107,27,126,25,151,36,174,56,189,80,200,101,213,119,230,129,253,123,278,107,296,84,304,59,303,35,294,20,274,17,250,27,227,45,212,64,197,86,191,105,178,120,160,121,138",
            "8,310,171,410,25,25,125,146,115,123,96,107,73,100,49,105,30,120,18,141,17,165,20,189,36,209,59,218,84,215,105,203,124,189,129,170,129,195,127,219,122,244,113,267,98,287,79,299,58,304,34,304",
            "9,310,171,410,25,25,73,100,48,106,31,123,21,146,18,171,17,195,16,219,19,244,26,268,38,290,60,301,85,302,107,291,121,270,127,247,129,223,130,199,128,175,125,150,115,126,99,107",

            "0,470,259,621,35,35,48,212,74,190,101,168,127,156,127,191,127,226,127,261,127,296,127,331,127,366,127,401,127,436,127,471",
            "1,470,259,621,35,35,35,176,66,160,100,153,135,159,165,177,178,210,177,244,166,277,148,308,124,334,100,360,77,386,55,412,31,437,22,458,57,458,92,458,127,458,162,458,197,458",
            "2,470,259,621,35,35,29,174,60,160,94,153,129,155,161,170,179,201,179,237,162,266,135,289,106,300,73,302,107,301,136,313,167,328,187,356,190,392,179,424,155,448,122,460,89,464,54,461,21,450",
            "3,470,259,621,35,35,132,173,115,202,98,229,79,257,60,285,42,314,23,343,6,375,40,382,75,382,110,382,145,382,180,382,215,382,164,156,164,191,164,226,164,261,164,296,164,331,164,366,164,401,164,436,164,471",
            "4,470,259,621,35,35,50,159,47,194,44,228,42,263,45,293,79,289,112,287,144,294,172,315,191,344,195,380,186,413,166,441,136,458,103,463,68,460,33,450,84,158,119,158,154,158,154,158,189,158",
            "5,470,259,621,35,35,175,153,139,154,105,162,75,179,54,206,40,236,33,271,29,306,29,341,31,375,40,408,58,437,87,457,122,462,155,455,182,433,195,400,199,365,193,331,176,301,144,285,109,283,81,295,60,315",
            "6,470,259,621,35,35,22,159,57,159,92,159,127,159,162,159,197,159,190,191,176,222,162,254,149,285,137,316,123,347,110,378,96,409,88,435,76,459",
            "7,470,259,621,35,35,176,181,149,160,114,152,79,158,50,176,39,208,42,242,60,270,87,289,119,303,148,320,175,342,193,372,193,408,178,439,149,457,117,464,84,460,52,445,32,419,28,386,39,353,61,326,90,308,121,295,149,279,174,255,184,219",
            "8,470,259,621,35,35,195,238,186,206,167,177,138,157,103,153,70,160,43,180,32,209,28,240,32,272,43,305,69,327,102,333,136,326,165,308,187,285,200,271,197,307,195,342,187,374,174,407,153,434,124,453,90,461,52,461",
            "9,470,259,621,35,35,111,152,76,161,50,184,35,215,30,249,28,284,25,318,28,351,35,384,45,418,66,446,98,462,132,461,161,444,183,417,193,385,197,350,197,315,197,281,194,247,186,214,172,183,145,158",

            "0,710,391,937,55,55,74,315,116,281,158,247,188,240,188,295,188,350,188,405,188,460,188,515,188,570,188,625,188,680",
            "1,710,391,937,55,55,50,266,96,240,148,230,200,237,243,267,267,315,265,367,249,415,225,460,191,501,156,540,119,579,81,618,48,655,35,689,90,689,145,689,200,689,255,689,310,689",
            "2,710,391,937,55,55,43,260,91,239,143,228,195,234,244,258,270,306,268,360,242,406,194,432,151,452,99,456,154,455,199,466,245,490,281,530,288,581,272,633,237,674,190,692,138,696,84,693,30,678",
            "3,710,391,937,55,55,199,257,172,302,145,347,116,391,86,434,58,478,32,521,8,572,63,572,118,572,173,572,228,572,283,572,338,572,247,236,247,291,247,346,247,401,247,456,247,511,247,566,247,621,247,676",
            "4,710,391,937,55,55,77,240,70,295,66,350,62,405,65,440,118,432,171,432,223,444,266,478,287,525,293,579,277,629,245,666,201,692,149,700,97,691,47,676,134,239,189,239,244,239",
            "5,710,391,937,55,55,260,229,206,231,152,246,107,272,75,315,58,364,48,411,45,466,43,520,46,572,65,624,96,667,141,691,197,694,247,674,284,633,297,581,297,527,281,477,242,436,189,423,139,437,96,467",
            "6,710,391,937,55,55,33,238,88,238,143,238,198,238,253,238,302,238,287,288,265,338,244,386,223,432,204,480,183,530,161,578,141,629,118,679",
            "7,710,391,937,55,55,268,273,223,238,165,227,113,240,71,271,56,323,69,377,107,417,154,446,204,469,250,499,284,540,296,594,280,646,241,681,191,697,135,696,83,676,52,633,42,582,55,530,92,491,135,460,183,440,230,418,267,375,282,323",
            "8,710,391,937,55,55,293,348,273,300,243,259,196,235,142,230,93,250,60,287,43,334,41,386,51,438,82,477,128,500,178,496,225,481,264,455,298,403,298,455,294,511,281,565,262,617,227,660,181,688,131,699,77,701",
            "9,710,391,937,55,55,167,229,114,242,73,279,51,328,43,380,37,434,38,490,44,545,55,597,76,647,113,683,161,696,214,689,256,654,280,607,291,553,298,499,298,443,296,387,285,335,266,285,227,244",

            "0,1070,589,1412,85,85,110,476,174,425,238,374,283,360,283,445,283,530,283,615,283,700,283,785,283,870,283,955,283,1040",
            "1,1070,589,1412,85,85,78,399,153,363,235,348,316,362,382,415,404,496,396,577,363,649,315,716,259,780,203,845,146,906,93,967,51,1034,136,1034,221,1034,306,1034,391,1034,476,1034",
            "2,1070,589,1412,85,85,67,394,139,361,223,345,304,356,381,401,412,473,404,549,353,616,283,661,202,680,151,685,201,680,282,697,356,734,417,795,431,879,408,960,352,1014,272,1042,191,1051,106,1040,29,1012",
            "3,1070,589,1412,85,85,296,389,257,462,212,531,167,597,120,664,74,733,32,798,13,862,98,865,183,865,268,865,353,865,438,865,523,865,370,356,370,441,370,526,370,611,370,696,370,781,370,866,370,951,370,1036",
            "4,1070,589,1412,85,85,113,358,108,443,100,528,94,613,102,661,186,652,267,652,349,674,405,727,435,806,435,887,410,964,342,1021,256,1045,166,1045,73,1026,202,361,286,361,371,361",
            "5,1070,589,1412,85,85,402,351,318,351,236,365,162,410,111,477,83,556,68,637,62,718,67,799,76,883,110,961,172,1017,251,1050,332,1039,402,992,439,917,449,833,438,749,393,678,318,639,236,645,158,687",
            "6,1070,589,1412,85,85,50,361,135,361,220,361,305,361,390,361,455,361,428,439,397,515,363,589,330,661,298,736,270,814,234,890,209,960,172,1035",
            "7,1070,589,1412,85,85,408,421,347,364,265,343,183,354,116,396,88,468,91,549,144,613,208,663,287,697,360,742,422,799,447,877,428,955,377,1017,304,1042,222,1051,143,1026,78,970,58,891,74,812,126,745,196,705,272,665,342,634,392,577,419,507",
            "8,1070,589,1412,85,85,441,536,419,463,371,398,303,356,221,348,141,376,85,435,59,513,59,593,82,671,141,732,222,749,304,738,371,692,446,628,443,712,436,793,415,868,384,946,324,1002,254,1042,186,1056,115,1047",
            "9,1070,589,1412,85,85,251,342,169,362,109,418,75,494,64,577,56,662,56,747,66,828,83,909,120,981,176,1034,257,1047,338,1033,394,976,425,897,442,818,445,731,447,650,439,565,422,484,385,413,328,366"
    };

    /**
     * Looping player for the go sound. It starts on the user's first traced point and is paused
     * and rewound when the character is complete.
     */
    private MediaPlayer bgMusicPlayer;
    /**
     * True while the demo runs. It blocks user tracing in the label's touch handler, and
     * advanceStep then skips the eat sound and the music.
     */
    private boolean playingSequence = false;
    /**
     * Set only when pausePlayback actually stopped the background music, so resumePlayback
     * restarts it only in that case.
     */
    private boolean paused = false;
    /**
     * Carries advanceTask so that pausePlayback can cancel a pending move to the next character.
     */
    private Handler mainHandler = null;
    private Handler auxHandler = null;
    /**
     * Called by cycleCharacter in mode 2 in place of moving to another character.
     */
    private OnSequenceFinishedListener listener = null;

    /**
     * Notified, in mode 2, each time cycleCharacter runs, including the run posted three seconds
     * after a character is traced to the end.
     */
    public interface OnSequenceFinishedListener {

         void onFinished();
    }

    /**
     * Previous raw touch position. ACTION_MOVE tests the segment from here to the new position
     * against the target point, so a fast swipe that jumps over a point still counts.
     */
    private float lastTouchX;
    private float lastTouchY;

    /**
     * Each constructor only creates the sound pool and sets the background; all other fields stay
     * null until initialize or startWithMode runs.
     */
    public BPMFRelativeLayout(Context context) {
        super(context);
        // Allows up to 3 simultaneous music streams.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        applyTheme(context);
    }

    /**
     * Same setup as the one-argument constructor, for use when the view is inflated with
     * attributes.
     */
    public BPMFRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        applyTheme(context);
    }

    public BPMFRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        applyTheme(context);
    }

    /**
     * An empty config makes initialize call cycleCharacter, so the first character is chosen from
     * currentIndex -1.
     */
    public void startWithMode(int mode) {
        initialize(mode, "");
    }

    /**
     * Returns the current counter value and advances it in a compare-and-set loop, wrapping to 1
     * after 0x00FFFFFF. This keeps ids in the range Android's generated view ids use, apart from
     * resource ids.
     */
    public static int nextViewId() {
        int result, next;
        do {
            result = nextViewIdCounter.get();
            next = result + 1;
            if (next > 0x00FFFFFF) {
                next = 1;
            }
        } while (!nextViewIdCounter.compareAndSet(result, next));
        return result;
    }

    /**
     * Screen coordinates, which match the raw coordinates from getRawX and getRawY used by the
     * touch handlers.
     */
    private Rect getViewRect(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    /**
     * Creates a new MediaPlayer for each call and returns it, or null if creation failed. When
     * continueAfterPlay is true, the demo starts once the sound ends, or at once if no player was
     * created. Each call also adds one to MainActivity.clickCount.
     */
    private MediaPlayer playSound(int resId, final boolean continueAfterPlay) {
        MainActivity.clickCount++;
        effectPlayer = MediaPlayer.create(getContext(), resId);
        if (effectPlayer != null) {
            effectPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            effectPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // A later playSound call may already have replaced effectPlayer, so only clear
                    // the field when it still refers to this player.
                    if (mp == effectPlayer) {
                        effectPlayer = null;
                    }
                    if (continueAfterPlay) {
                        startPlayback();
                    }
                }
            });
            effectPlayer.start();
        } else if (continueAfterPlay) {
            startPlayback();
        }
        return effectPlayer;
    }

    /**
     * Picks the background from MainActivity.theme; any other value leaves the background
     * unchanged.
     */
    private void applyTheme(Context context) {
        if (MainActivity.theme == 0) {
            this.setBackgroundResource(R.drawable.theme0_bg2);
        } else if (MainActivity.theme == 1) {
            this.setBackgroundResource(R.drawable.theme1_bg2);
        } else if (MainActivity.theme == 2) {
            this.setBackgroundResource(R.drawable.theme1_bg2);
        }
    }

    /**
     * Parametric intersection of segments AB and CD. ua is the fraction along AB and ub the
     * fraction along CD, and they cross only if both lie in [0,1]. A zero denominator means
     * parallel or collinear lines, which count as no hit. Example: A(0,0) B(2,2) C(0,2) D(2,0)
     * gives denominator -8, ua = -4/-8 = 0.5 and ub = 0.5, a crossing at (1,1).
     */
    private static boolean segmentsIntersect(Point a, Point b, Point c, Point d) {
        float uaNumerator = (a.y - c.y) * (d.x - c.x) - (a.x - c.x) * (d.y - c.y);
        float denominator = (b.x - a.x) * (d.y - c.y) - (b.y - a.y) * (d.x - c.x);
        if (denominator == 0) {
            return false;
        }
        float ua = uaNumerator / denominator;
        float ub = ((a.y - c.y) * (b.x - a.x) - (a.x - c.x) * (b.y - a.y)) / denominator;
        if (ua < 0 || ua > 1 || ub < 0 || ub > 1) {
            return false;
        }
        return true;
    }

    /**
     * True if the segment crosses any of the four edges of r, or lies wholly inside r and crosses
     * none. A segment with one end inside and one outside always crosses an edge.
     */
    public static boolean lineIntersectsRect(Point p1, Point p2, Rect r) {
        return segmentsIntersect(p1, p2, new Point(r.left, r.top), new Point(r.right, r.top)) ||
                segmentsIntersect(p1, p2, new Point(r.right, r.top), new Point(r.right, r.bottom)) ||
                segmentsIntersect(p1, p2, new Point(r.right, r.bottom), new Point(r.left, r.bottom)) ||
                segmentsIntersect(p1, p2, new Point(r.left, r.bottom), new Point(r.left, r.top)) ||
                (r.contains(p1.x, p1.y) && r.contains(p2.x, p2.y));
    }

    /**
     * x and y must be raw screen coordinates, because the rectangle comes from
     * getLocationOnScreen.
     */
    private boolean containsPoint(View view, int x, int y) {
        Rect viewRect = getViewRect(view);
        return viewRect.contains(x, y);
    }

    /**
     * Replaces the point views with those of the entry for the current character whose text size
     * is the largest not above MainActivity.screenWidth. With screenWidth 720 and sizes 230, 310,
     * 470, 530, 710 and 1070, the 710 entry wins. The label takes that text size and one point is
     * added per margin pair. If no entry fits, the label keeps its size and no points are added.
     */
    private void rebuildPoints(int raisePoints) {
        for (AnimatedTextView animatedTextView : pointViews) {
            removeView(animatedTextView);
        }
        pointViews.clear();
        String locationSettingData = "";
        int maxSize = 0;
        String[] locationArray;
        int BPMFIndex = getBPMFIndex();
        for (String sourceLocationSetting : presetEntries) {
            locationArray = sourceLocationSetting.split(",");
            // Strict greater-than, so when two entries share a size the first one in the list is
            // kept.
            if (Integer.valueOf(locationArray[0]) == BPMFIndex &&
                    Integer.valueOf(locationArray[1]) <= MainActivity.screenWidth &&
                    Integer.valueOf(locationArray[1]) > maxSize) {
                maxSize = Integer.valueOf(locationArray[1]);
                locationSettingData = sourceLocationSetting;
            }
        }
        if (!locationSettingData.equals("")) {
            String[] locationSettingArray = locationSettingData.split(",");
            bpmfLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.valueOf(locationSettingArray[1]));
            int cellWidth = Integer.valueOf(locationSettingArray[4]);
            int cellHeight = Integer.valueOf(locationSettingArray[5]);
            if (raisePoints == 0) {
                for (int k = 6; k < locationSettingArray.length; k += 2) {
                    addPointView(Integer.valueOf(locationSettingArray[k]), Integer.valueOf(locationSettingArray[k + 1]), cellWidth, cellHeight);
                }
            } else {
                for (int k = 6; k < locationSettingArray.length; k += 2) {
                    addPointView(Integer.valueOf(locationSettingArray[k]), Integer.valueOf(locationSettingArray[k + 1]), cellWidth, cellHeight);
                }
                // bringToFront moves a child to the end of the drawing order. Going from the last
                // point to the first leaves point 0 drawn on top, above the label and the like
                // image.
                for (int k = pointViews.size() - 1; k >= 0; k--) {
                    pointViews.get(k).bringToFront();
                }
            }
        }
    }

    /**
     * Maps character 0 to 9 to its spoken sound; any other index falls back to bpmf00.
     */
    private int getBpmfRawRes(int index) {
        int resId = R.raw.bpmf00;
        switch (index) {
            case 0:
                resId = R.raw.bpmf00;
                break;
            case 1:
                resId = R.raw.bpmf01;
                break;
            case 2:
                resId = R.raw.bpmf02;
                break;
            case 3:
                resId = R.raw.bpmf03;
                break;
            case 4:
                resId = R.raw.bpmf04;
                break;
            case 5:
                resId = R.raw.bpmf05;
                break;
            case 6:
                resId = R.raw.bpmf06;
                break;
            case 7:
                resId = R.raw.bpmf07;
                break;
            case 8:
                resId = R.raw.bpmf08;
                break;
            case 9:
                resId = R.raw.bpmf09;
                break;
        }
        return resId;
    }

    /**
     * Maps character 0 to 9 to the example sound played during the demo, falling back to
     * bpmf_ex00.
     */
    private int getExampleRawRes(int index) {
        int resId = R.raw.bpmf_ex00;
        switch (index) {
            case 0:
                resId = R.raw.bpmf_ex00;
                break;
            case 1:
                resId = R.raw.bpmf_ex01;
                break;
            case 2:
                resId = R.raw.bpmf_ex02;
                break;
            case 3:
                resId = R.raw.bpmf_ex03;
                break;
            case 4:
                resId = R.raw.bpmf_ex04;
                break;
            case 5:
                resId = R.raw.bpmf_ex05;
                break;
            case 6:
                resId = R.raw.bpmf_ex06;
                break;
            case 7:
                resId = R.raw.bpmf_ex07;
                break;
            case 8:
                resId = R.raw.bpmf_ex08;
                break;
            case 9:
                resId = R.raw.bpmf_ex09;
                break;
        }
        return resId;
    }

    /**
     * Converts currentIndex into a character 0 to 9. Mode 1 needs currentIndex to be a valid
     * position in shuffledOrder.
     */
    private int getBPMFIndex() {
        int BPMFIndex = currentIndex;
        if (mode == 1) {
            BPMFIndex = shuffledOrder.get(currentIndex);
        }
        return BPMFIndex;
    }

    /**
     * Reads the "FontInfo" string from the "Settings" preferences. Java's split drops the trailing
     * empty string left by the final ";" that saveConfigs writes.
     */
    private void loadConfigs() {
        String locationSettingData = getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("FontInfo", "");
        // Appends the saved entries to presetEntries when there are any, else the built-in table.
        // A second call would add duplicates.
        if (!locationSettingData.equalsIgnoreCase("")) {
            Collections.addAll(presetEntries, locationSettingData.split(";"));
            return;
        }
        for (String point : presetData) {
            presetEntries.add(point);
        }
    }

    /**
     * Joins the entries, each followed by ";", so entries "a" and "b" are stored as "a;b;". commit
     * writes synchronously on the calling thread.
     */
    private void saveConfigs() {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        String locationSettingData = "";
        for (String locationSettingDatum : presetEntries) {
            locationSettingData += locationSettingDatum + ";";
        }
        editor.putString("FontInfo", locationSettingData);
        editor.commit();
    }

    /**
     * Draws without replacement from a pool of 0 to 9, which gives a random permutation. For
     * example, drawing index 3 from [0..9] appends 3 and leaves [0,1,2,4,...,9] for the next draw.
     */
    private void shuffleOrder() {
        ArrayList<Integer> tempOrderArray = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            tempOrderArray.add(i);
        }
        shuffledOrder.clear();
        for (int i = 0; i < 10; i++) {
            int index = new Random().nextInt(tempOrderArray.size());
            int sourceOrder = tempOrderArray.get(index);
            shuffledOrder.add(sourceOrder);
            // index is an int, so this calls remove by position, not remove by value.
            tempOrderArray.remove(index);
        }
    }

    /**
     * A full-size image, hidden until showLikeAnimation. It is added before the label, so it
     * starts below it in drawing order.
     */
    private void createLikeImage() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        likeImage = new ImageView(getContext());
        likeImage.setImageResource(R.drawable.like);
        likeImage.setVisibility(GONE);
        likeImage.setLayoutParams(layoutParams);
        addView(likeImage);
    }

    /**
     * Hides the label, raises the image, and scales it from 0 to full size around its centre over
     * 500 ms. It restores the label after 3000 ms, the same delay advanceStep uses for
     * advanceTask, so the label comes back about when the next character starts.
     */
    private void showLikeAnimation() {
        bpmfLabel.setVisibility(GONE);
        likeImage.bringToFront();
        likeImage.setVisibility(VISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        Animation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
        animation.setDuration(500);
        animationSet.addAnimation(animation);
        likeImage.startAnimation(animationSet);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideLikeImage();
            }
        }, 3000);
    }

    private void hideLikeImage() {
        likeImage.setVisibility(GONE);
        bpmfLabel.setVisibility(VISIBLE);
    }

    /**
     * Hides the current point and moves to the next one; both the label's touch handler and the
     * demo's run call it. At the end of the demo it clears the points and rebuilds them for the
     * user one second later. At the end of user tracing it stops the music, plays the right sound,
     * shows the like image and schedules the next character. Otherwise it selects the new target
     * point.
     */
    private void advanceStep() {
        if (!playingSequence) {
            soundPool.play(eatSoundId, 1, 1, 0, 0, 1);
        }
        // currentStep can already equal the size when the list is empty, so the guard avoids an
        // out-of-range index.
        if (currentStep < pointViews.size()) {
            pointViews.get(currentStep).setVisibility(GONE);
        }
        // Music starts only on the user's first traced point, never during the demo.
        if (currentStep == 0 && !playingSequence && bgMusicPlayer != null) {
            bgMusicPlayer.start();
        }
        currentStep++;
        if (currentStep >= pointViews.size()) {
            if (playingSequence) {
                playingSequence = false;
                // Clearing now and rebuilding after a second leaves the bare character on screen
                // briefly before the user traces it.
                clearPointViews();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentStep = 0;
                        rebuildPoints(1);
                    }
                }, 1000);
            } else {
                if (bgMusicPlayer != null) {
                    bgMusicPlayer.pause();
                    bgMusicPlayer.seekTo(0);
                }
                soundPool.play(rightSoundId, 1, 1, 0, 0, 1);
                showLikeAnimation();
                // Posted on mainHandler so pausePlayback can remove it before it fires.
                mainHandler.postDelayed(advanceTask, 3000);
            }
        } else {
            pointViews.get(currentStep).setSelected(true);
        }
    }

    /**
     * Builds the bottom panel: an Edit button, a row of four direction buttons and a row of seven
     * action buttons, all routed to onClick. Added after the label, it is drawn above it. The Edit
     * button and both rows start hidden; the OK button makes Edit visible again.
     */
    private void buildEditPanel() {
        editPanel = new LinearLayout(getContext());
        editPanel.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        editPanel.setLayoutParams(layoutParams);
        addView(editPanel);
        editButton = new Button(getContext());
        editButton.setVisibility(GONE);
        editButton.setText("Edit");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editButton.setLayoutParams(buttonParams);
        editPanel.addView(editButton);
        directionRow = new LinearLayout(getContext());
        LinearLayout.LayoutParams directionLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        directionRow.setLayoutParams(directionLayout);
        editPanel.addView(directionRow);
        leftButton = new Button(getContext());
        leftButton.setText("Left");
        // Weight 1 with wrap_content makes the four direction buttons share the row's width.
        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        leftButton.setLayoutParams(buttonParams);
        directionRow.addView(leftButton);
        upButton = new Button(getContext());
        upButton.setText("Up");
        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        upButton.setLayoutParams(buttonParams);
        directionRow.addView(upButton);
        rightButton = new Button(getContext());
        rightButton.setText("Right");
        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        rightButton.setLayoutParams(buttonParams);
        directionRow.addView(rightButton);
        downButton = new Button(getContext());
        downButton.setText("Down");
        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        downButton.setLayoutParams(buttonParams);
        directionRow.addView(downButton);
        actionRow = new LinearLayout(getContext());
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionRow.setLayoutParams(actionLayout);
        editPanel.addView(actionRow);
        addButton = new Button(getContext());
        addButton.setText("+");
        LinearLayout.LayoutParams addLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        addButton.setLayoutParams(addLayout);
        actionRow.addView(addButton);
        deleteButton = new Button(getContext());
        deleteButton.setText("Del");
        LinearLayout.LayoutParams deleteLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        deleteButton.setLayoutParams(deleteLayout);
        actionRow.addView(deleteButton);
        fontUpButton = new Button(getContext());
        fontUpButton.setText("F+");
        LinearLayout.LayoutParams fontUpLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        fontUpButton.setLayoutParams(fontUpLayout);
        actionRow.addView(fontUpButton);
        fontDownButton = new Button(getContext());
        fontDownButton.setText("F-");
        LinearLayout.LayoutParams fontDownLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        fontDownButton.setLayoutParams(fontDownLayout);
        actionRow.addView(fontDownButton);
        sizeUpButton = new Button(getContext());
        sizeUpButton.setText("P+");
        LinearLayout.LayoutParams sizeUpLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        sizeUpButton.setLayoutParams(sizeUpLayout);
        actionRow.addView(sizeUpButton);
        sizeDownButton = new Button(getContext());
        sizeDownButton.setText("P-");
        LinearLayout.LayoutParams sizeDownLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        sizeDownButton.setLayoutParams(sizeDownLayout);
        actionRow.addView(sizeDownButton);
        okButton = new Button(getContext());
        okButton.setText("OK");
        LinearLayout.LayoutParams okLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        okButton.setLayoutParams(okLayout);
        actionRow.addView(okButton);
        editButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        fontUpButton.setOnClickListener(this);
        fontDownButton.setOnClickListener(this);
        sizeUpButton.setOnClickListener(this);
        sizeDownButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        directionRow.setVisibility(GONE);
        actionRow.setVisibility(GONE);
    }

    /**
     * Kept as a single field so that removeCallbacks in pausePlayback matches the instance posted
     * by advanceStep.
     */
    private final Runnable advanceTask = new Runnable() {
        @Override
        public void run() {
            cycleCharacter();
        }
    };

    // R.string.bpmf00 is the string resource of the first of ten consecutive BPMF symbols
    private void cycleCharacter() {
        // Modes 0 and 1 advance currentIndex with a wrap from 9 back to 0, show the character and
        // play its sound. The sound's completion then starts the demo. Mode 1 reads through
        // shuffledOrder, which is not reshuffled on wrap, so the same order repeats. Mode 2 only
        // notifies the listener and changes no state.
        if (mode == 0) {
            currentIndex++;
            if (currentIndex > 9) {
                currentIndex = 0;
            }
            bpmfLabel.setText(currentIndex + R.string.bpmf00);
            currentStep = 0;
            playSound(getBpmfRawRes(currentIndex), true);
        } else if (mode == 1) {
            currentIndex++;
            if (currentIndex > 9) {
                currentIndex = 0;
            }
            bpmfLabel.setText(shuffledOrder.get(currentIndex) + R.string.bpmf00);
            currentStep = 0;
            playSound(getBpmfRawRes(shuffledOrder.get(currentIndex)), true);
        } else if (mode == 2) {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * Returns null when there are no points. Otherwise it returns a string in the presetData
     * format, for example "3,710,391,937,55,55,199,257,172,302" for character 3 at a text size of
     * 710.4 px, a 391 by 937 label and two 55 px points. The text size is truncated to int, and
     * the point size is taken from the first point.
     */
    private String serializeCurrentConfig() {
        String result;
        if (pointViews.size() <= 0) {
            result = null;
        } else {
            int BPMFIndex = getBPMFIndex();
            result = String.format(Locale.US, "%d,%d,%d,%d,%d,%d", BPMFIndex, (int) bpmfLabel.getTextSize(), bpmfLabel.getWidth(), bpmfLabel.getHeight(), pointViews.get(0).getWidth(), pointViews.get(0).getHeight());
            RelativeLayout.LayoutParams layoutParams;
            for (AnimatedTextView animatedTextView : pointViews) {
                layoutParams = (RelativeLayout.LayoutParams) animatedTextView.getLayoutParams();
                result += String.format(",%d,%d", layoutParams.leftMargin, layoutParams.topMargin);
            }
        }
        return result;
    }

    /**
     * Replaces the entry with the same character and text size, or else adds a new entry and
     * re-sorts the list. The key uses the same int truncation as serializeCurrentConfig, so the
     * next save finds an entry written by this one. With no points nothing is saved, and the
     * stored entry stays.
     */
    private void saveCurrentConfig() {
        String currentConfig = serializeCurrentConfig();
        if (currentConfig == null) {
            return;
        }
        int BPMFIndex = getBPMFIndex();
        boolean hit = false;
        for (int i = 0; i < presetEntries.size(); i++) {
            String configString = presetEntries.get(i);
            String[] configArray = configString.split(",");
            // The key is the character together with the truncated text size, so each character
            // can hold one entry per text size.
            if (Integer.valueOf(configArray[0]) == BPMFIndex && Integer.valueOf(configArray[1]) == (int) bpmfLabel.getTextSize()) {
                presetEntries.set(i, currentConfig);
                hit = true;
                break;
            }
        }
        if (!hit) {
            presetEntries.add(currentConfig);
            // The sort compares whole strings, so "3,1070,..." comes before "3,230,...".
            // rebuildPoints scans the whole list, so lookup does not depend on this order.
            Collections.sort(presetEntries, String.CASE_INSENSITIVE_ORDER);
        }
    }

    private void onEditFinished() {
    }

    /**
     * Adds a square point of width pixels, placed by margins from the label's top-left corner. It
     * needs bpmfLabel to exist. Only the first point added to an empty list starts selected.
     * variant records the point's position in the list at the moment it is added.
     */
    public void addPointView(int posX, int posY, int width, int height) {
        AnimatedTextView animatedTextView = new AnimatedTextView(getContext());
        if (pointViews.size() == 0) {
            animatedTextView.setSelected(true);
        } else {
            animatedTextView.setSelected(false);
        }
        LayoutParams layoutParams = new LayoutParams(width, width);
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, bpmfLabel.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, bpmfLabel.getId());
        layoutParams.setMargins(posX, posY, 0, 0);
        animatedTextView.setLayoutParams(layoutParams);
        animatedTextView.setOnTouchListener(this);
        animatedTextView.variant = pointViews.size();
        addView(animatedTextView);
        pointViews.add(animatedTextView);
    }

    /**
     * Order matters here. The lists must exist before shuffleOrder and loadConfigs, and pointViews
     * and bpmfLabel must exist before setBPMF or cycleCharacter, whose sound later leads to
     * startPlayback and rebuildPoints. Each call creates and adds a new label, like image and edit
     * panel.
     */
    public void initialize(int mode, String config) {
        setMode(mode);
        mainHandler = new Handler();
        auxHandler = new Handler();
        createLikeImage();
        eatSoundId = soundPool.load(getContext(), R.raw.eat, 1);
        goSoundId = soundPool.load(getContext(), R.raw.go, 1);
        rightSoundId = soundPool.load(getContext(), R.raw.right, 1);
        presetEntries = new ArrayList<>();
        shuffledOrder = new ArrayList<>();
        shuffleOrder();
        loadConfigs();
        bgMusicPlayer = MediaPlayer.create(getContext(), R.raw.go);
        if (bgMusicPlayer != null) {
            bgMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            bgMusicPlayer.setLooping(true);
        }
        pointViews = new ArrayList<>();
        bpmfLabel = new TextView(getContext());
        // Starting text size until rebuildPoints finds a stored entry for the screen.
        bpmfLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.screenWidth - 10);
        bpmfLabel.setTextColor(Color.BLACK);
        bpmfLabel.setBackgroundColor(Color.TRANSPARENT);
        // The label needs an id because every point view aligns to it with ALIGN_LEFT and
        // ALIGN_TOP.
        bpmfLabel.setId(nextViewId());
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/DroidSans.png");
        bpmfLabel.setTypeface(customFont);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        bpmfLabel.setLayoutParams(layoutParams);
        addView(bpmfLabel);

        // A non-empty config names a character by its text; setBPMF selects it and its sound then
        // leads into the demo. Otherwise cycleCharacter moves on from currentIndex -1.
        if (!config.equalsIgnoreCase("")) {
            setBPMF(config);
            playSound(getBpmfRawRes(getBPMFIndex()), true);
        } else {
            cycleCharacter();
        }
        buildEditPanel();
        // Outside edit mode the label consumes every touch and tests only the current target
        // point. DOWN counts a direct hit, and MOVE counts any crossing of the point by the path
        // since the last sample. In edit mode it returns false, so the label does not consume the
        // touch.
        bpmfLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!editable) {
                    if (currentStep < pointViews.size()) {
                        AnimatedTextView animatedTextView = pointViews.get(currentStep);
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                lastTouchX = event.getRawX();
                                lastTouchY = event.getRawY();
                                boolean contains = containsPoint(animatedTextView, (int) event.getRawX(), (int) event.getRawY());
                                // Touches during the demo and on hidden points are ignored.
                                if (contains && !playingSequence && animatedTextView.getVisibility() == VISIBLE) {
                                    advanceStep();
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                boolean result = lineIntersectsRect(new Point((int) lastTouchX, (int) lastTouchY), new Point((int) event.getRawX(), (int) event.getRawY()), getViewRect(animatedTextView));
                                if (result && !playingSequence && animatedTextView.getVisibility() == VISIBLE) {
                                    advanceStep();
                                }
                                // Stored after the test so the next move segment starts where this
                                // one ended.
                                lastTouchX = event.getRawX();
                                lastTouchY = event.getRawY();
                                break;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Null is ignored. Later points shift down one index, so tracing order closes the gap.
     */
    public void removePointView(AnimatedTextView animatedTextView) {
        if (animatedTextView != null) {
            pointViews.remove(animatedTextView);
            removeView(animatedTextView);
        }
    }

    /**
     * Removing from the end keeps the remaining indices valid while removing by position.
     */
    public void clearPointViews() {
        for (int i = pointViews.size() - 1; i >= 0; i--) {
            removeView(pointViews.get(i));
            pointViews.remove(i);
        }
    }

    /**
     * Removes only the first selected point in list order.
     */
    public void removeSelectedPoint() {
        AnimatedTextView animatedTextView = getSelectedPointView();
        if (animatedTextView != null) {
            removePointView(animatedTextView);
        }
    }

    /**
     * Resets currentStep to 0 and deselects every point. With nothing selected, the direction
     * buttons then move all points together.
     */
    public void resetSelection() {
        currentStep = 0;
        if (pointViews.size() > 0) {
            pointViews.get(0).setSelected(false);
            if (pointViews.size() > 0) {
                for (int i = 1; i < pointViews.size(); ++i) {
                    pointViews.get(i).setSelected(false);
                }
            }
        }
    }

    /**
     * Plays the example sound without a continuation and spreads the demo ticks evenly over its
     * duration, using 3000 ms if there is no player. Example: a 4200 ms sound and 14 points give
     * 300 ms per tick. Points are rebuilt before the interval is computed so their count is
     * current. With no points the first tick ends the demo at once.
     */
    public void startPlayback() {
        MediaPlayer effect = playSound(getExampleRawRes(getBPMFIndex()), false);
        int playDuration = 3000;
        if (effect != null) {
            playDuration = effect.getDuration();
        }
        playingSequence = true;
        rebuildPoints(1);
        currentStep = 0;
        tickInterval = playDuration / (pointViews.size() > 0 ? pointViews.size() : 1);
        tickHandler = new Handler();
        // Posting this schedules run, which calls advanceStep and re-posts itself until the demo
        // ends.
        tickHandler.postDelayed(this, tickInterval);
    }

    /**
     * Rewinds the background music and sets paused only if the music was playing, so
     * resumePlayback restarts it only in that case. It also pauses the one-shot sound, which
     * resumePlayback continues so that its demo still follows, and cancels any pending move to the
     * next character.
     */
    public void pausePlayback() {
        if (bgMusicPlayer != null && bgMusicPlayer.isPlaying()) {
            bgMusicPlayer.pause();
            bgMusicPlayer.seekTo(0);
            paused = true;
        }
        if (effectPlayer != null) {
            effectPlayer.pause();
        }
        mainHandler.removeCallbacks(advanceTask);
    }

    /**
     * Restarts the background music only if pausePlayback stopped it, and continues a one-shot
     * sound that has not finished.
     */
    public void resumePlayback() {
        if (paused) {
            if (bgMusicPlayer != null) {
                bgMusicPlayer.start();
            }
            paused = false;
        }
        if (effectPlayer != null) {
            effectPlayer.start();
        }
    }

    public boolean getEditable() {
        return editable;
    }

    /**
     * Returns the first selected point in list order, or null. After resetSelection nothing is
     * selected.
     */
    public AnimatedTextView getSelectedPointView() {
        for (AnimatedTextView animatedTextView : pointViews) {
            if (animatedTextView.isSelected()) {
                return animatedTextView;
            }
        }
        return null;
    }

    /**
     * Picks the action by comparing v with each panel button.
     */
    @Override
    public void onClick(View v) {
        // Entering edit mode shows both rows and lays the points out without the tracing-order
        // raise. It clears the selection and resets the text size to screenWidth - 10. With
        // screenWidth 720 a save then uses the key text size 710, the same size as the 710
        // built-in entries, so those are replaced.
        if (v == editButton) {
            editButton.setVisibility(GONE);
            directionRow.setVisibility(VISIBLE);
            actionRow.setVisibility(VISIBLE);
            setEditable(true);
            rebuildPoints(0);
            resetSelection();
            bpmfLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.screenWidth - 10);
        } else if (v == leftButton) {
            AnimatedTextView animatedTextView = getSelectedPointView();
            if (animatedTextView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedTextView.getLayoutParams();
                // If the selected point is the last one and sits exactly on the one before it, as
                // right after "+", it jumps a full point width. Otherwise it moves one pixel. For
                // example, a new 55 px point at left margin 188 goes to 133. With nothing
                // selected, every point moves one pixel.
                if (pointViews.size() > 1 && animatedTextView == pointViews.get(pointViews.size() - 1) &&
                        getViewRect(pointViews.get(pointViews.size() - 2)).equals(getViewRect(animatedTextView))) {
                    params.leftMargin -= params.width;
                } else {
                    params.leftMargin -= 1;
                }
                animatedTextView.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams layoutParams;
                for (AnimatedTextView pointView : pointViews) {
                    layoutParams = (RelativeLayout.LayoutParams) pointView.getLayoutParams();
                    layoutParams.leftMargin -= 1;
                    pointView.setLayoutParams(layoutParams);
                }
            }
        } else if (v == upButton) {
            AnimatedTextView animatedTextView = getSelectedPointView();
            if (animatedTextView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedTextView.getLayoutParams();
                if (pointViews.size() > 1 && animatedTextView == pointViews.get(pointViews.size() - 1) &&
                        getViewRect(pointViews.get(pointViews.size() - 2)).equals(getViewRect(animatedTextView))) {
                    params.topMargin -= params.height;
                } else {
                    params.topMargin -= 1;
                }
                animatedTextView.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams layoutParams;
                for (AnimatedTextView pointView : pointViews) {
                    layoutParams = (RelativeLayout.LayoutParams) pointView.getLayoutParams();
                    layoutParams.topMargin -= 1;
                    pointView.setLayoutParams(layoutParams);
                }
            }
        } else if (v == rightButton) {
            AnimatedTextView animatedTextView = getSelectedPointView();
            if (animatedTextView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedTextView.getLayoutParams();
                if (pointViews.size() > 1 && animatedTextView == pointViews.get(pointViews.size() - 1) &&
                        getViewRect(pointViews.get(pointViews.size() - 2)).equals(getViewRect(animatedTextView))) {
                    params.leftMargin += params.width;
                } else {
                    params.leftMargin += 1;
                }
                animatedTextView.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams layoutParams;
                for (AnimatedTextView pointView : pointViews) {
                    layoutParams = (RelativeLayout.LayoutParams) pointView.getLayoutParams();
                    layoutParams.leftMargin += 1;
                    pointView.setLayoutParams(layoutParams);
                }
            }
        } else if (v == downButton) {
            AnimatedTextView animatedTextView = getSelectedPointView();
            if (animatedTextView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedTextView.getLayoutParams();
                if (pointViews.size() > 1 && animatedTextView == pointViews.get(pointViews.size() - 1) &&
                        getViewRect(pointViews.get(pointViews.size() - 2)).equals(getViewRect(animatedTextView))) {
                    params.topMargin += params.height;
                } else {
                    params.topMargin += 1;
                }
                animatedTextView.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams layoutParams;
                for (AnimatedTextView pointView : pointViews) {
                    layoutParams = (RelativeLayout.LayoutParams) pointView.getLayoutParams();
                    layoutParams.topMargin += 1;
                    pointView.setLayoutParams(layoutParams);
                }
            }
        } else if (v == addButton) {
            LayoutParams layoutParams;
            if (pointViews.size() > 0) {
                layoutParams = (RelativeLayout.LayoutParams) pointViews.get(pointViews.size() - 1).getLayoutParams();
                addPointView(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height);
                setPointViewSelected(pointViews.get(pointViews.size() - 1));
            } else {
                addPointView(0, 0, pointSize, pointSize);
            }
        } else if (v == deleteButton) {
            removeSelectedPoint();
            if (pointViews.size() > 0) {
                setPointViewSelected(pointViews.get(pointViews.size() - 1));
            }
        } else if (v == fontUpButton) {
            bpmfLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, bpmfLabel.getTextSize() + 1);
            String.format("TextSize : %f px", bpmfLabel.getTextSize());
        } else if (v == fontDownButton) {
            bpmfLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, bpmfLabel.getTextSize() - 1);
            String.format("TextSize : %f px", bpmfLabel.getTextSize());
        } else if (v == sizeUpButton) {
            if (pointViews.size() > 0) {
                pointSize = pointViews.get(0).getLayoutParams().width;
                pointSize++;
                RelativeLayout.LayoutParams layoutParams;
                for (AnimatedTextView animatedTextView : pointViews) {
                    layoutParams = (RelativeLayout.LayoutParams) animatedTextView.getLayoutParams();
                    layoutParams.leftMargin++;
                    layoutParams.topMargin++;
                    layoutParams.width = pointSize;
                    layoutParams.height = pointSize;
                    animatedTextView.setLayoutParams(layoutParams);
                }
                String.format("Point size : %d px", pointSize);
            }
        } else if (v == sizeDownButton) {
            if (pointViews.size() > 0) {
                pointSize = pointViews.get(0).getLayoutParams().width;
                pointSize--;
                RelativeLayout.LayoutParams layoutParams;
                for (AnimatedTextView animatedTextView : pointViews) {
                    layoutParams = (RelativeLayout.LayoutParams) animatedTextView.getLayoutParams();
                    layoutParams.leftMargin--;
                    layoutParams.topMargin--;
                    layoutParams.width = pointSize;
                    layoutParams.height = pointSize;
                    animatedTextView.setLayoutParams(layoutParams);
                }
                String.format("Point size : %d px", pointSize);
            }
        } else if (v == okButton) {
            editButton.setVisibility(VISIBLE);
            directionRow.setVisibility(GONE);
            actionRow.setVisibility(GONE);
            setEditable(false);
            saveCurrentConfig();
            onEditFinished();
            rebuildPoints(1);
            saveConfigs();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the background drawable and releases the players and the sound pool once the
        // view leaves the window.
        setBackgroundResource(0);
        if (bgMusicPlayer != null) {
            bgMusicPlayer.release();
        }
        if (effectPlayer != null) {
            effectPlayer.release();
        }
        soundPool.release();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (editable) {
            final int x = (int) motionEvent.getRawX();
            final int y = (int) motionEvent.getRawY();
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    setPointViewSelected((AnimatedTextView) view);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    dragOffsetX = x - layoutParams.leftMargin;
                    dragOffsetY = y - layoutParams.topMargin;
                    break;

                case MotionEvent.ACTION_MOVE:
                    RelativeLayout.LayoutParams moveParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    moveParams.leftMargin = x - dragOffsetX;
                    moveParams.topMargin = y - dragOffsetY;
                    moveParams.rightMargin = -250;
                    moveParams.bottomMargin = -250;
                    view.setLayoutParams(moveParams);
                    break;
            }
            invalidate();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void run() {
        advanceStep();
        if (playingSequence) {
            tickHandler.postDelayed(this, tickInterval);
        }
    }

    /**
     * Finds the character by comparing bpmf with the ten consecutive string resources; if none
     * match, index ends at 10. The label is set from the character index. In mode 1 currentIndex
     * then becomes that character's position in shuffledOrder, or -1 if it is absent.
     */
    public void setBPMF(String bpmf) {
        int index = 0;
        while (index < 10) {
            if (bpmf.equals(getResources().getString(R.string.bpmf00 + index))) {
                break;
            }
            index++;
        }
        currentIndex = index;
        bpmfLabel.setText(currentIndex + R.string.bpmf00);
        if (mode == 1) {
            currentIndex = shuffledOrder.indexOf(index);
        }
        currentStep = 0;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The listener is used only in mode 2, by cycleCharacter.
     */
    public void setOnBPMFRelativeLayoutListener(OnSequenceFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the given point view and deselects all others.
     */
    public void setPointViewSelected(AnimatedTextView animatedTextView) {
        for (View view : pointViews) {
            view.setSelected(false);
        }
        animatedTextView.setSelected(true);
    }
}
