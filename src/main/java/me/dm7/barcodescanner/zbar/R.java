package me.dm7.barcodescanner.zbar;

public final class R {
    private R() {}

    public static final class attr {
        public static final int borderAlpha = 2130903123;
        public static final int borderColor = 2130903124;
        public static final int borderLength = 2130903125;
        public static final int borderWidth = 2130903126;
        public static final int cornerRadius = 2130903249;
        public static final int finderOffset = 2130903333;
        public static final int laserColor = 2130903424;
        public static final int laserEnabled = 2130903425;
        public static final int maskColor = 2130903521;
        public static final int roundedCorner = 2130903644;
        public static final int shouldScaleToFill = 2130903664;
        public static final int squaredFinder = 2130903682;

        private attr() {}
    }

    public static final class color {
        public static final int viewfinder_border = 2131034288;
        public static final int viewfinder_laser = 2131034289;
        public static final int viewfinder_mask = 2131034290;

        private color() {}
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131296272;
        public static final int viewfinder_border_width = 2131296273;

        private integer() {}
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = { 2130903123, 2130903124, 2130903125, 2130903126, 2130903249, 2130903333, 2130903424, 2130903425, 2130903521, 2130903644, 2130903664, 2130903682 };
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;

        private styleable() {}
    }
}
