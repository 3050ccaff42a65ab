// Stand-in for InfiniteIndicator's BaseSliderView: one slide; loads its image URL and reports clicks.
package cn.lightsky.infiniteindicator.slideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseSliderView {

    /**
     * Only CenterCrop exists in this stub, while the library's enum offers further scale types.
     */
    public enum ScaleType {
        CenterCrop
    }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    private final Context mContext;
    private final Bundle mBundle = new Bundle();
    private String mUrl;
    private int mEmptyRes;
    private int mErrorRes;
    private ScaleType mScaleType = ScaleType.CenterCrop;
    private OnSliderClickListener mOnSliderClickListener;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public BaseSliderView image(String url) {
        mUrl = url;
        return this;
    }

    public BaseSliderView showImageResForEmpty(int resId) {
        mEmptyRes = resId;
        return this;
    }

    public BaseSliderView showImageResForError(int resId) {
        mErrorRes = resId;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        mScaleType = type;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener l) {
        mOnSliderClickListener = l;
        return this;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public abstract View getView();

    /**
     * Hands clicks on v to the listener, shows the empty image in target, then the image loaded
     * from the URL on a worker thread, or the error image when it can't be loaded.
     */
    protected void bindEventAndShow(View v, final ImageView target) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSliderClickListener != null) {
                    mOnSliderClickListener.onSliderClick(BaseSliderView.this);
                }
            }
        });
        if (mScaleType == ScaleType.CenterCrop) {
            target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (mEmptyRes != 0) {
            target.setImageResource(mEmptyRes);
        }
        final String url = mUrl;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            target.setImageBitmap(bitmap);
                        } else if (mErrorRes != 0) {
                            target.setImageResource(mErrorRes);
                        }
                    }
                });
            }
        }, "slider-image").start();
    }

    /** http(s) through HttpURLConnection, other schemes (file, android.resource) through the resolver. */
    private Bitmap load(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                in = conn.getInputStream();
            } else {
                in = mContext.getContentResolver().openInputStream(Uri.parse(url));
            }
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
