package com.qualatra.funwalk.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.QueueBasedCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

// 优惠图片异步加载（内存缓存）
public class ImageLoader {

	private static final int CACHE_SIZE = 32;

	private QueueBasedCache<String, Bitmap> m_cache = new QueueBasedCache<String, Bitmap>();
	private Set<String> m_loading = new HashSet<String>(); // 正在下载的图片
	private Handler m_handler = new Handler(Looper.getMainLooper());

	public ImageLoader() {
		m_cache.setMaxQueueSize(CACHE_SIZE);
	}

	public Bitmap getBitmapFromCache(String url) {
		return m_cache.get(url);
	}

	/**
	 * 缓存中有则直接显示，否则在子线程中下载，完成后在主线程显示
	 */
	public void loadImage(final String url, final ImageAdapter adapter, final ImageAdapter.ViewHolder holder) {
		holder.ivPic.setTag(url);

		Bitmap bitmap = m_cache.get(url);
		if (bitmap != null) {
			holder.ivPic.setImageBitmap(bitmap);
			return;
		}
		holder.ivPic.setImageResource(R.drawable.default_pic);

		synchronized (m_loading) {
			if (!m_loading.add(url)) {
				return;
			}
		}

		new Thread() {
			public void run() {
				final Bitmap bmp = download(url);
				synchronized (m_loading) {
					m_loading.remove(url);
				}
				if (bmp == null) {
					return;
				}
				m_cache.addLast(url, bmp);

				m_handler.post(new Runnable() {
					@Override
					public void run() {
						// 条目未被复用时直接显示，其余等待同一图片的条目随刷新从缓存取
						if (url.equals(holder.ivPic.getTag())) {
							holder.ivPic.setImageBitmap(bmp);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			is = conn.getInputStream();
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			LogPrint.print(e);
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				LogPrint.print(e);
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
