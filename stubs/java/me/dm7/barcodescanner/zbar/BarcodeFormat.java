// Stand-in for me.dm7.barcodescanner:zbar 1.9.8 (see ZBarScannerView): the one format it decodes.
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    QRCODE
}
