package com.bradator.badbunnynewsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StreamHostServer;

/**
 * The start: runs the app under Robolectric as a launcher would, with the stubs/ stream host on
 * this machine, writes a screenshot to target/start-screen.png and prints the rows shown.
 * Run: mvn -B -q test -Dtest=StartApp (left out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StreamHostServer server = new StreamHostServer(StreamHostServer.DEFAULT_PORT, new File("stubs/data"), 100).start();
        try {
            Audio266829 activity = new TestApp().launch();
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            System.out.println("Audio266829: " + activity.getTitle() + " - screenshot in target/start-screen.png");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
            }
            System.out.println("  " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        } finally {
            server.stop();
        }
    }
}
