/*
 * Computes the device's heading from the accelerometer and magnetometer and reports it in radians
 * to a callback. A lazily created singleton holds the latest reading of each sensor. getDegree
 * looks up both sensors, stores the callback and registers one listener for both at game rate.
 * Each sensor event replaces the matching array, and once a rotation matrix can be built from the
 * two arrays, the listener derives azimuth, pitch and roll and passes the azimuth on. From then on
 * the callback is called on every event, not once.
 */
package cn.com.jallatec.xiaoka.map.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.com.jallatec.xiaoka.util.LogUtils;

/**
 * 方向传感器
 */
public class OrientationSensorUtil {

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static OrientationSensorUtil mOrientationSensorUtil;
    /**
     * Latest raw readings; they start as zeros, so until both sensors have reported,
     * getRotationMatrix fails and events are ignored.
     */
    private float[] mAccValues = new float[3];
    private float[] mMagValues = new float[3];
    /**
     * 3x3 rotation matrix written by getRotationMatrix and read by getOrientation.
     */
    private float[] mMatrixValues = new float[9];
    /**
     * Azimuth, pitch and roll in radians, in that order.
     */
    private float[] mOriValues = new float[3];
    //SensorManager管理类
    private static SensorManager mSensorManager;
    //加速度传感器
    private static Sensor mAccSensor;
    //地磁传感器
    private static Sensor mMagSensor;
    //回调接口
    private OrientationSensorCallBack mOrientationSensorCallBack;

    private OrientationSensorUtil() {
    }

    public static OrientationSensorUtil getInstance() {
        // Double-checked locking: the inner test stops two threads that both saw null from each
        // creating an instance.
        if (mOrientationSensorUtil == null) {
            synchronized (OrientationSensorUtil.class) {
                if (mOrientationSensorUtil == null) {
                    mOrientationSensorUtil = new OrientationSensorUtil();
                }
            }
        }
        return mOrientationSensorUtil;
    }

    /**
     * Each call replaces the stored callback, so only the last caller receives headings.
     */
    public void getDegree(Context mContext, OrientationSensorCallBack mOrientationSensorCallBack) {

        this.mOrientationSensorCallBack = mOrientationSensorCallBack;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without that sensor.
        mAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // SENSOR_DELAY_GAME is a fast rate, so the callback fires many times a second.
        mSensorManager.registerListener(mSensorEventListener, mAccSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(mSensorEventListener, mMagSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            //注意sensor的类型为TYPE_ACCELEROMETER和TYPE_MAGNETIC_FIELD时才获取传感器值，否则都为零
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // A copy is kept because the framework may reuse the event's values array.
                mAccValues = sensorEvent.values.clone();
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mMagValues = sensorEvent.values.clone();
            }

            //加速度传感器数据
            StringBuffer accBuff = new StringBuffer();
            //SensorManager类中 getRotationMatrix(float[] R,float[] I,float[] gravity,float[] geomagnetic)
            //R:最终返回的旋转矩阵 I：进行方向变化的旋转矩阵 gravity：重力数据  geomagnetic 地磁场数据
            if (!SensorManager.getRotationMatrix(mMatrixValues, null, mAccValues, mMagValues)) {
                return;
            }

            for (float num : mAccValues) {
                // These logged numbers are the raw readings scaled by 180/π; they feed no later
                // step.
                float degrees = (float) Math.toDegrees(num);
                accBuff.append(degrees + "  ");
            }
            LogUtils.debug("加速度传感器:数据==========" + accBuff);
            //地磁传感器数据
            StringBuffer magBuff = new StringBuffer();
            for (float num : mMagValues) {
                float degrees = (float) Math.toDegrees(num);
                magBuff.append(degrees + "  ");
            }
            LogUtils.debug("地磁传感器:数据==========" + magBuff);
            //方向角，转换为度
            StringBuffer oriBuff = new StringBuffer();
            // The event is skipped above when no matrix can be built, as while one sensor still
            // reports zeros, so mMatrixValues holds a matrix built from both sensors.
            SensorManager.getOrientation(mMatrixValues, mOriValues);

            // Converted to degrees only for the log line.
            for (float num : mOriValues) {
                float degrees = (float) Math.toDegrees(num);
                oriBuff.append(degrees + "  ");
            }
            // Only the azimuth at index 0 goes to the callback, still in radians in the range -π
            // to π; for example, 1.5708 means about 90 degrees.
            mOrientationSensorCallBack.getResultDegree(mOriValues[0]);
            LogUtils.debug("方向传感器:数据==========" + oriBuff);
        }

        // Accuracy changes are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    //方向传感器获取角度回调接口
    public interface OrientationSensorCallBack {
        void getResultDegree(float degree);
    }
}
