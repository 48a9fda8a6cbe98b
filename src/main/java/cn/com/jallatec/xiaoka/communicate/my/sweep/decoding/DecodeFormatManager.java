package cn.com.jallatec.xiaoka.communicate.my.sweep.decoding;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;

/**
 * The barcode formats the scanner looks for when no list is given: QR codes first, then the
 * product 1D codes, then Data Matrix.
 */
final class DecodeFormatManager {

    static final Vector<BarcodeFormat> PRIMARY_FORMATS;
    static final Vector<BarcodeFormat> SECONDARY_FORMATS;
    static final Vector<BarcodeFormat> EXTRA_FORMATS;

    static {
        PRIMARY_FORMATS = new Vector<BarcodeFormat>(1);
        PRIMARY_FORMATS.add(BarcodeFormat.QR_CODE);
        SECONDARY_FORMATS = new Vector<BarcodeFormat>(7);
        SECONDARY_FORMATS.add(BarcodeFormat.UPC_A);
        SECONDARY_FORMATS.add(BarcodeFormat.UPC_E);
        SECONDARY_FORMATS.add(BarcodeFormat.EAN_13);
        SECONDARY_FORMATS.add(BarcodeFormat.EAN_8);
        SECONDARY_FORMATS.add(BarcodeFormat.CODE_39);
        SECONDARY_FORMATS.add(BarcodeFormat.CODE_128);
        SECONDARY_FORMATS.add(BarcodeFormat.ITF);
        EXTRA_FORMATS = new Vector<BarcodeFormat>(1);
        EXTRA_FORMATS.add(BarcodeFormat.DATA_MATRIX);
    }

    private DecodeFormatManager() {
    }
}
