/*
 * Drives a wind sock clip from a wind speed. A DynamicWindSpeedGenerator varies the speed around
 * the value given to setWindSpeed, and each change it reports tilts the clip and retimes its
 * looping animation through a ClipPlayer. setWindSpeed reshapes the generator first and then
 * reflects the result, while setPlay pauses the generator and the clip together. The given clip
 * takes the place of any child named "sock_mc" in the container, at the same index.
 */
package yo.lib.gl.effects.windSock;

import k.a.a0.SockMc;

import rs.lib.mp.Logger;
import rs.lib.gl.i.ClipPlayer;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.util.MathUtil;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
	private SockMc mySockMc;
	private ClipPlayer myPlayer;
	private DynamicWindSpeedGenerator myWindGenerator;
	private float myWindSpeed = 0;

	public WindSock(Container container, SockMc sockMc) {
		mySockMc = sockMc;
		myWindGenerator = new DynamicWindSpeedGenerator();
		myWindGenerator.setFps(25);
		myWindGenerator.onChange.add(onWindGeneratorChange);

		DisplayObject oldSockMc = container.getChildByName("sock_mc");
		if(oldSockMc != null) {
			int i = container.getChildren().indexOf(oldSockMc);
			container.removeChild(oldSockMc);
			container.addChildAt(mySockMc, i);
			mySockMc.name = "sock_mc";
		}

		if (mySockMc != null) mySockMc.stop();

		myPlayer = new ClipPlayer(sockMc);
		myPlayer.setLoop(true);
		final int base = 20;
		myPlayer.setFps((int)(base / Logger.speedFactor));

		// The generator is shaped from the starting speed of 0 before the first reflect, and the
		// player must already exist because reflectWind sets its fps.
		updateWindGenerator();

		reflectWind();
		validateSockPlay();
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor subscribes it.
	 */
	private EventListener<Event> onWindGeneratorChange = event -> reflectWind();

	private void reflectWind () {
		float windSpeed = myWindGenerator.getValue();
		// Tilt grows with the square of the wind speed, capped at 90 degrees
		float angle = Math.min(90, windSpeed * windSpeed * 1.7f);
		// Example: speed 5 gives 25 * 1.7 = 42.5 degrees, so the rotation is 47.5 degrees (about
		// 0.83 rad); speed -5 gives 132.5 degrees.
		if(windSpeed < 0) angle = -angle;
		mySockMc.setRotation((float)(Math.PI * (90 - angle) / 180));

		// Frame rate follows the set speed, not the generated one, mapped from the 2..12 range
		// onto 0..100; a result of 0 leaves the previous fps in place.
		int fps = (int)MathUtil.map(Math.abs(myWindSpeed), 2, 12, 0, 100);
		if(fps != 0) myPlayer.setFps((int)(fps / Logger.speedFactor));

		validateSockPlay();
	}

	private void updateWindGenerator() {
		DynamicWindSpeedGenerator gen = myWindGenerator;
		float windSpeed = Math.abs(myWindSpeed);
		gen.setBaseValue(myWindSpeed);
		// Example: speed 10 gives radius 2, and (10 + 5) / 10 = 1.5 gives a functor of (0.375,
		// 1.5).
		gen.setRadius(windSpeed / 5);
		windSpeed += 5;
		windSpeed /= 10;
		windSpeed = Math.abs(windSpeed);
		gen.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(windSpeed / 4, windSpeed));
	}

	private void validateSockPlay () {
		boolean isPlay = myWindGenerator.isPlay();
		myPlayer.setPlay(isPlay);
	}

	public void dispose () {
		myWindGenerator.onChange.remove(onWindGeneratorChange);
		myWindGenerator.dispose();
		myPlayer.dispose();
	}

	public void setPlay (boolean value) {
		myWindGenerator.setPlay(value);
		validateSockPlay();
	}

	public void setWindSpeed (float windSpeed) {
		if(Float.isNaN(windSpeed)) {
			Logger.warn("Smoke.setWindSpeed(), windSpeed is Float.NaN");
			return;
		}
		// A repeated value skips rebuilding the generator.
		if(myWindSpeed == windSpeed) return;
		myWindSpeed = windSpeed;
		updateWindGenerator();
		reflectWind();
	}
}
