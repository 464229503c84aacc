package im.weshine.stickers.c;

/**
 * A unit of work handed to ThreadUtils, either for the main looper or for the background executor.
 */
public abstract class UiTask implements Runnable {

    @Override
    public abstract void run();
}
