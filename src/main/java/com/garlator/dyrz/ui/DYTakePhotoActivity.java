/*
 * Shows a front-camera preview inside a 3:4 box sized from the screen height, takes one JPEG
 * picture when the button is pressed, and processes it. The picture is rotated, shrunk, stored as
 * a string in a file, and then user authentication starts before the screen closes. onResume sizes
 * the camera view, face frame and focus box, then starts the preview. The click handler only
 * captures while that preview is running. mIsClick blocks a second capture while one is still in
 * progress. The back key reports cancellation through ResultCallBack.
 */
package com.garlator.dyrz.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garlator.dyrz.R;
import com.garlator.dyrz.api.AuthUserInfo;
import com.garlator.dyrz.utils.BmpUtil;
import com.garlator.dyrz.utils.DYFileUtil;
import com.garlator.dyrz.utils.DisplayUtil;
import com.garlator.dyrz.utils.MiniBitmap;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.view.DYCameraView;
import com.garlator.dyrz.view.DYFocusImg;

/**
 * 人脸识别  拍照界面
 */
public class DYTakePhotoActivity extends AppCompatActivity {

    private DYCameraView mCameraView;
    private DYFocusImg mFocusImg;
    private ImageView mFaceFrame;
    private Button mTakeBtn;

    private boolean mIsClick;// 判断拍照按钮是否可以点击

    /**
     * Read once in onCreate; setParams derives every view size from it.
     */
    private int mScreenHeight;
    private Bitmap mBmpFaceBg;
    private Bitmap mCurFrame;
    /**
     * Built on the first JPEG capture and then reused, so later captures get the rotation and
     * scale chosen from the first frame's size.
     */
    private Matrix mMatrix;// 人脸图片矩阵

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dytake_photo);

        mIsClick = true;
        mScreenHeight = DisplayUtil.getScreenMetrics(this).y;

        mCameraView = (DYCameraView)findViewById(R.id.tabke_photo_cv);
        mFocusImg = (DYFocusImg)findViewById(R.id.tabke_photo_focus);
        mFaceFrame = (ImageView)findViewById(R.id.take_photo_frame);
        mTakeBtn = (Button)findViewById(R.id.take_photo_btn);

        mTakeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a capture is pending; the flag is set back when the callback
                // returns early or finishes saving.
                if(!mIsClick) return;
                mIsClick = false;
                // Without a running preview nothing is captured; the else branch restarts the
                // preview instead.
                if(mCameraView.isPreviewing()){
                    mCameraView.takePicture(new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // The activity may have been torn down by the time the picture
                            // arrives, so this re-enables the button and drops the result.
                            if(mCameraView == null) {
                                mIsClick = true;
                                return;
                            }
                            if(data == null || camera == null) {
                                mIsClick = true;
                                return;
                            }
                            // Only JPEG data is decoded here; a picture in any other format skips
                            // processing.
                            if(camera.getParameters().getPictureFormat() == PixelFormat.JPEG){
                                mCurFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
                                if(mMatrix == null){
                                    mMatrix = new Matrix();
                                    // Rotation and scaling are only added when the display
                                    // orientation is 90; otherwise the matrix stays identity and
                                    // the picture passes through unchanged.
                                    if(mCameraView.getiDisplayOrientation() == 90){
                                        // A frame that is taller than wide gets 180 degrees for
                                        // the front camera and 0 otherwise. A wider frame gets 270
                                        // for the front camera and 90 otherwise.
                                        if(mCurFrame.getWidth() <= mCurFrame.getHeight()){
                                            if(mCameraView.getCurOpenCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                                mMatrix.postRotate(180);
                                            } else {
                                                mMatrix.postRotate(0);
                                            }
                                        } else {
                                            if(mCameraView.getCurOpenCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                                mMatrix.postRotate(270);
                                            } else {
                                                mMatrix.postRotate(90);
                                            }
                                        }
                                        // 如果照片尺寸大于限定值，缩小尺寸
                                        int iMaxPhotoSize = mCurFrame.getHeight() >= mCurFrame.getWidth() ?
                                                            mCurFrame.getHeight() : mCurFrame.getWidth();
                                        // The longer side is capped at 640, for example 1280x960
                                        // gives a scale of 0.5 and a 640x480 picture.
                                        if(iMaxPhotoSize > 640){
                                            float fScale = 640.0F / iMaxPhotoSize;
                                            mMatrix.postScale(fScale,fScale);
                                        }
                                    }
                                }

                                // The matrix is handed to BmpUtil.getBitmap together with the
                                // frame, and the result replaces mCurFrame.
                                mCurFrame = BmpUtil.getBitmap(mCurFrame, mMatrix, false);
                                String strFace = BmpUtil.bmpToString(mCurFrame);

                                // The encoded face is written under a fixed file name before
                                // authUser is called, so the data is on disk when authentication
                                // begins.
                                DYFileUtil.write(DYTakePhotoActivity.this, "dyfacePhoto.data", strFace);

                                // 发起用户认证
                                AuthUserInfo.getInstance().authUser();

                                mIsClick = true;

                                // The screen closes right after authentication is started rather
                                // than waiting for its outcome.
                                finish();
                            }
                        }
                    });
                } else {
                    mIsClick = true;
                    // Restarts the preview so the next tap can capture.
                    isNextOperationAbled(false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        initCameraView();
    }

    /**
     * 初始化用户拍照界面
     */
    private boolean initCameraView(){
        // Returns false without touching the camera when the view was not found.
        if(mCameraView == null) return false;
        // Sizes are applied before the camera is chosen and the preview starts, so the preview
        // opens in its final 3:4 box.
        setParams();
        mCameraView.setFirstCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        mCameraView.setFullScreen(false);
        mCameraView.startPreview();
        return true;
    }

    /**
     * 设置相关参数
     */
    private void setParams(){
        // Half the screen height with width at three quarters of it, e.g. a 1920-pixel-high screen
        // gives a 720x960 camera view.
        int iCVHeight = mScreenHeight / 2;// 摄像头控件真实高度
        int iCVWidth = (int)(iCVHeight * 0.75);// 摄像头控件真实宽度

        // 摄像头控件尺寸调整
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mCameraView.getLayoutParams();
        layoutParams.height = iCVHeight;
        layoutParams.width = iCVWidth;
        mCameraView.setLayoutParams(layoutParams);

        // 人脸框尺寸
        ViewGroup.LayoutParams viewParams = mFaceFrame.getLayoutParams();
        viewParams.width = iCVWidth;
        mFaceFrame.setLayoutParams(viewParams);
        mBmpFaceBg = BitmapFactory.decodeResource(getResources(), R.mipmap.dy_face_frame);
        // The frame image is resized to the camera width so it lines up with the preview; only its
        // width is set on the view.
        mBmpFaceBg = MiniBitmap.resizeBitmap(mBmpFaceBg, iCVWidth);
        mFaceFrame.setImageBitmap(mBmpFaceBg);

        // 对焦指示框
        viewParams = mFocusImg.getLayoutParams();
        viewParams.width = iCVWidth;
        viewParams.height = iCVHeight;
        // The focus indicator covers exactly the camera area.
        mFocusImg.setLayoutParams(viewParams);
    }

    /**
     * 判断是否可以进行下一步操作
     */
    private void isNextOperationAbled(boolean isAbled) {
        if(mCameraView == null) return;
        // Both branches leave the button reading 拍照; only the false case also restarts the
        // preview.
        if(isAbled) {
            mTakeBtn.setText("拍照");
        } else {
            mCameraView.startPreview();
            mTakeBtn.setText("拍照");
        }
        mTakeBtn.setClickable(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Reports cancellation with code "1" and type 10, then lets default handling close the
            // screen.
            ResultCallBack.resultCallBack("1", "取消操作", 10);
        }
        return super.onKeyDown(keyCode, event);
    }
}
