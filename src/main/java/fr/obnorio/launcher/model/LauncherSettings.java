/*
 * Holds user-editable launcher options, with defaults of 2 GB RAM, windowed mode and closing after
 * launch.
 */
package fr.obnorio.launcher.model;

public class LauncherSettings {

    private int ramGb = 2;
    private boolean fullscreen = false;
    private boolean closeAfterLaunch = true;

    public int getRamGb() {
        return ramGb;
    }

    public void setRamGb(int ramGb) {
        // Clamps the value to 1..32 GB, so 0 becomes 1 and 64 becomes 32.
        this.ramGb = Math.max(1, Math.min(32, ramGb));
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isCloseAfterLaunch() {
        return closeAfterLaunch;
    }

    public void setCloseAfterLaunch(boolean closeAfterLaunch) {
        this.closeAfterLaunch = closeAfterLaunch;
    }
}
