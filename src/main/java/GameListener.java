public abstract interface GameListener {

	void onShow();

	void onHide();

	void onUpdate();

	void onDispose();

	void onKeyPressed(int keyCode);

	void onKeyReleased(int keyCode);

	void onDraw(SpriteSheet sprites);
}
