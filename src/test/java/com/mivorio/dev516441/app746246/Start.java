package com.mivorio.dev516441.app746246;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts one Radio screen under Robolectric, as Android would, so a person can see it.
 * Start the stand-in server first (java stubs/radio-server/RadioServer.java &). The name matches
 * none of Surefire's default includes, so only -Dtest=Start runs it:
 *   mvn -q test -Dtest=Start [-Dscreen=Radio211397|Radio211398|Radio211399|Radio211401|Radio211402|Radio211404|Radio211406|Radio211407] [-Dqualifiers=+night]
 * Prints the title, the list rows and the controls, and writes target/screens/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("qualifiers", ""); // e.g. w411dp-h891dp-xxhdpi, +land, +night
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String screen = System.getProperty("screen", "Radio211397");
        Intent intent = new Intent().setClassName(pkg, screen.contains(".") ? screen : pkg + "." + screen);
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        RadioScreens.bindAudioService();
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        RadioScreens.runStartedServices();

        System.out.println("== " + cls.getName());
        System.out.println("title: " + (activity instanceof AppCompatActivity
                && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle()));
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog " + dialog.getClass().getName());
            print(dialog.getWindow().getDecorView(), "");
        }

        // the activity window: its decor view drawn into a bitmap (needs NATIVE graphics)
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + cls.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Visible texts (toolbar title, list rows, track title and time) and control buttons. */
    private static void print(View v, String where) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof RecyclerView) where = "row ";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + where + v.getClass().getSimpleName() + idName(v) + ": " + ((TextView) v).getText());
        }
        if (v instanceof ImageButton && v.getId() != View.NO_ID) {
            System.out.println("  control" + idName(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), where);
        }
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
