/*
 * Hosts the game on a SurfaceView and forwards surface and touch events to a GameController. The
 * constructor loads the startup bitmaps and builds the controller around this view's holder.
 * surfaceCreated calls onInit, then posts a message whose handler loads the rest of the images,
 * calls onShow and reports onLoaded, or on any exception destroys the controller and reports
 * onReturn(1). surfaceDestroyed keeps stopping the controller and joining its thread until it
 * reports it is not running.
 */
package yahtzee.reznic.net.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import framework.reznic.net.view.IGameViewResponder;

import yahtzee.reznic.net.controllers.GameController;
import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.utils.Utils;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder surfaceHolder;
	private GameController gameController;
	private Context context;
	BitmapManager bm = BitmapManager.getInstance();
	private IGameViewResponder responder;

	/**
	 * dispatchMessage is overridden, so every message runs the full load no matter its contents.
	 */
	Handler initHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			try {
				loadImages();
				gameController.onShow();
				if (responder != null) {
					responder.onLoaded();
				}
			} catch (Exception e) {
				gameController.onDestroy();
				Utils.logE(getClass(), e, "GameView.initHandler");
				if (responder != null) {
					responder.onReturn(1);
				}
			}
		};
	};

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// Keeps the screen awake while this surface is shown.
		surfaceHolder.setKeepScreenOn(true);
		loadStartImages();
		gameController = new GameController(this, surfaceHolder, context);
		
		requestFocus();
	}

	private void loadStartImages() {
		bm.loadOnStart(context.getResources());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		gameController.surfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		gameController.onInit();
		// The 1 ms delayed post lets surfaceCreated return before the heavier image load runs on
		// the handler's thread.
		initHandler.sendEmptyMessageDelayed(0, 1);
	}

	private void loadImages() {
		bm.load(context.getResources());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// An interrupted join is ignored; the loop then calls onDestroy again and joins until
		// isRunning is false.
		while (gameController.isRunning()) {
			gameController.onDestroy();
			try {
				gameController.getGameThread().join();
			} catch (InterruptedException e) {
			}
		}
	}

	public void setPause() {
		gameController.onPause();
	}

	/**
	 * Exceptions from the controller are logged and the event is reported as not handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean isTouched = false;
		try {
			isTouched = gameController.onTouchEvent(event);
		} catch (Exception e) {
			Utils.logE(getClass(), e, "onTouchEvent");
		}
		return isTouched;
	}

	public GameController getGameController() {
		return gameController;
	}

	public void setResponder(IGameViewResponder responder) {
		this.responder = responder;
	}

	public IGameViewResponder getResponder() {
		return responder;
	}

}
