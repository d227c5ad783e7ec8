/*
 * Checks how WindSock drives a SockMc: where the sock sits in its container, its tilt for a given
 * wind speed, and frame playback on the main looper. newSockMc cuts a 32 by 16 texture into four 8
 * by 16 frames at x 0, 8, 16 and 24. The tests advance only Robolectric's looper clock, so the
 * frame counts and the wind's drift depend on the time idled.
 */
package yo.lib.gl.effects.windSock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import engine.core.gl.TextureRegion;
import engine.core.texture.Texture;
import k.a.a0.SockMc;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;

@RunWith(RobolectricTestRunner.class)
public class WindSockTest {
    private static DisplayObject named(String name) {
        DisplayObject ob = new DisplayObject();
        ob.name = name;
        return ob;
    }

    /**
     * getRotation is in radians and is converted to degrees so the expectations read as angles.
     */
    private static float degrees(SockMc mc) {
        return (float) (mc.getRotation() * 180 / Math.PI);
    }

    private static SockMc newSockMc() {
        Texture texture = new Texture();
        texture.width = 32;
        texture.height = 16;
        TextureRegion[] frames = new TextureRegion[4];
        for (int i = 0; i < 4; i++) frames[i] = new TextureRegion(texture, i * 8, 0, 8, 16);
        return new SockMc(frames);
    }

    @Test
    public void sockFollowsWind() {
        Container container = new Container();
        container.addChild(named("a"));
        container.addChild(named("sock_mc"));
        container.addChild(named("b"));
        SockMc mc = newSockMc();
        // The container already holds a child named "sock_mc", and the sock is expected to take
        // its place at index 1 without adding a child, keeping that name.
        WindSock sock = new WindSock(container, mc);
        assertSame(mc, container.getChildAt(1));
        assertEquals(3, container.getChildren().size());
        assertEquals("sock_mc", mc.name);
        // With no wind set, the sock is expected to hang at 90 degrees.
        assertEquals(90, degrees(mc), 0.01);

        sock.setWindSpeed(5);
        assertEquals(47.5, degrees(mc), 0.01);
        // NaN leaves the tilt unchanged, and a negative speed such as -10 gives the full 180
        // degrees.
        sock.setWindSpeed(Float.NaN);
        assertEquals(47.5, degrees(mc), 0.01);
        sock.setWindSpeed(-10);
        assertEquals(180, degrees(mc), 0.01);

        sock.setPlay(true);
        // 80 fps at a speed of 10: a frame each 12 ms.
        int frame = mc.getCurrentFrame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        // With frames due at 12 and 24 ms, 30 ms of looper time advances two frames; the tick at
        // 36 ms is not yet reached.
        assertEquals(frame + 2, mc.getCurrentFrame());
        // The generated wind stays within the radius (2 for a speed of 10): the tilt stays full.
        assertEquals(180, degrees(mc), 0.01);

        sock.setPlay(false);
        frame = mc.getCurrentFrame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Once stopped, 100 ms of looper time advances no frame.
        assertEquals(frame, mc.getCurrentFrame());
        sock.dispose();
    }

    @Test
    public void playingSockHeadsForNewSpeed() {
        SockMc mc = newSockMc();
        WindSock sock = new WindSock(new Container(), mc);
        sock.setWindSpeed(3);
        sock.setPlay(true);
        // A speed change while playing is expected to move the tilt gradually rather than at once.
        sock.setWindSpeed(7);
        // The wind heads for 5.6 to 8.4 at the pace of the looper's clock: the tilt is then 38 to 0 degrees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A delta of 19 around 19 accepts any tilt from 0 to 38 degrees, the range given in the
        // comment above.
        assertEquals(19, degrees(mc), 19);
        sock.dispose();
    }
}
