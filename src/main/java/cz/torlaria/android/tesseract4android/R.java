package cz.torlaria.android.tesseract4android;

public final class R {

    public static final class string {
        public static final int app_name = 2131755054;

        private string() {
        }
    }

    private R() {
    }
}
