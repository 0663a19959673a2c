/**
 * Screen callbacks for visibility, pausing, per-frame updates, key events and SpriteSheet drawing.
 */
public interface GameListener {

	void onShow();

	void onHide();

	void onPause();

	void onUpdate();

	void onKeyPressed(int keyCode);

	void onKeyReleased(int keyCode);

	void onDraw(SpriteSheet sprites);
}
