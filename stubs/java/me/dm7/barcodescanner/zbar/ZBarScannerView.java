// Stand-in for me.dm7.barcodescanner:zbar 1.9.8, whose decoder is a native library built for
// Android devices only (it cannot load on the host). The camera preview, the view finder and the
// rest come from the real me.dm7.barcodescanner:core; the QR codes in the preview frames are
// decoded with ZXing (com.google.zxing:core).
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

import me.dm7.barcodescanner.core.BarcodeScannerView;

public class ZBarScannerView extends BarcodeScannerView {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final QRCodeReader reader = new QRCodeReader();
    private List<BarcodeFormat> formats;
    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /** The formats reported; null reports every format decoded. */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Decodes one preview frame (NV21: its luminance plane comes first). A code is handed to the
     * result handler once, on the main thread, and the preview stops until
     * {@link #resumeCameraPreview(ResultHandler)}; without a code the next frame is asked for.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (resultHandler == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getRotationCount() % 2 == 1) {
                width = size.height;
                height = size.width;
            }
            data = getRotatedData(data, camera);
        }
        String contents = null;
        if (formats == null || formats.contains(BarcodeFormat.QRCODE)) {
            try {
                contents = reader.decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))))
                        .getText();
            } catch (ReaderException notFound) {
                // no code in this frame
            } finally {
                reader.reset();
            }
        }
        if (contents == null) {
            camera.setOneShotPreviewCallback(this);
            return;
        }
        Result result = new Result(contents, BarcodeFormat.QRCODE);
        new Handler(Looper.getMainLooper()).post(() -> {
            ResultHandler handler = resultHandler;
            resultHandler = null;
            stopCameraPreview();
            if (handler != null) {
                handler.handleResult(result);
            }
        });
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        super.resumeCameraPreview();
    }
}
