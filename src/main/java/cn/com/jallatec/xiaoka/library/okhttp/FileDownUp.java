/*
 * Uploads a file as a multipart form and downloads a URL to local storage through OkHttp,
 * reporting progress, success and failure to caller callbacks. Each operation stores its callback
 * in an instance field. The OkHttp callbacks, which run on OkHttp's background threads, never call
 * it directly: they, like the progress listeners, pack results into Object[] payloads inside
 * Messages tagged with the private codes and send them to the handler field. The handler unpacks
 * each payload and invokes the stored callback.
 */
package cn.com.jallatec.xiaoka.library.okhttp;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import cn.com.jallatec.xiaoka.util.LogUtils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 
 *文件上传下载工具类
 *
 */
public class FileDownUp {
	/**
	 * These two fields are set by downloadFile and uploadFile and read only by handler. A later
	 * call on the same instance overwrites them, and while one is null its messages are dropped.
	 */
	private DownloadFileCallBack mDownloadFileCallBack;
	private UploadFileCallBack mUploadFileCallBack;
	/**
	 * Message codes for handler; the download and upload codes are all distinct, so a single
	 * handler dispatches both kinds of transfer.
	 */
	private final int DOWNLOAD_SUCCESS = 0x1001;
	private final int DOWNLOAD_FAILURE = 0x1002;
	private final int DOWNLOAD_PROGRESS = 0x1003;

	private final int UPLOAD_SUCCESS = 0x2001;
	private final int UPLOAD_FAILURE = 0x2002;
	private final int UPLOAD_PROGRESS = 0x2003;
	/**
	 * Appended to the storage root in downloadFile; File resolves it under the parent, giving
	 * <root>/jallatec/file.
	 */
	public static final String FILE_SAVE_PATH = "/jallatec/file/";

	/**
	 * Instances come only from getFactory, and constructing one also creates handler, so this must
	 * happen on a thread that has a Looper.
	 */
	private FileDownUp() {
	}

	/**
	 * Returns a new instance on every call, so separate transfers need not share callback fields.
	 */
	public static FileDownUp getFactory() {
		return new FileDownUp();
	}

	/**
	 *
	 * @param url
	 *            请求的服务器路径
	 * @param parms
	 *            参数
	 * @param key
	 *            文件的表单字段名
	 * @param value
	 *            文件名
	 * @param mMediaType
	 *            文件的媒体类型,为空时使用image/png
	 * @param mFile
	 *            要上传的文件
	 * @param mUploadFileCallBack
	 *            上传进度的回调对象
	 */
	public void uploadFile(final String url,
			Map<String, String> parms, String key, String value,final MediaType mMediaType,final File mFile,
			UploadFileCallBack mUploadFileCallBack) {

		LogUtils.debug("[FileDownUp.uploadFile)] url=" + url+"\nparms="+parms);

		this.mUploadFileCallBack = mUploadFileCallBack;
		MultipartBuilder builder = new MultipartBuilder();
		builder.type(MultipartBuilder.FORM);
		// Plain text fields are added first, then the file part. parms must be non-null; an empty
		// map sends only the file.
		for (Map.Entry<String, String> entry : parms.entrySet()) {
			builder.addFormDataPart(entry.getKey(), entry.getValue());
		}
		// Without a media type the file part is declared as image/png, which is what the
		// six-argument overload always gets.
		if(mMediaType==null){
			builder.addFormDataPart(key, value, RequestBody
					.create(MediaType.parse("image/png"),mFile));
		}else{
			builder.addFormDataPart(key, value, RequestBody
					.create(mMediaType,mFile));
		}
		RequestBody requestBody = builder.build();
		// Turns each write report into an UPLOAD_PROGRESS message carrying percent, bytes written
		// and total; for example, 512000 of 1024000 bytes gives 100*512000/1024000 = 50.
		UIProgressRequestListener progressListener = new UIProgressRequestListener() {
			@Override
			public void onUIRequestProgress(long bytesWrite, long contentLength,
					boolean done) {
				long progress = 100 * bytesWrite / contentLength;
				// Logs only once the percentage reaches 100 with a known length; progress messages
				// are sent on every report regardless.
				if (contentLength != -1 && progress == 100) {
					LogUtils.debug("[文件上传]文件总大小:"
							+ contentLength/1000+ "k,已经上传:"+bytesWrite/1000+"k");
					LogUtils.debug("[文件上传]"+url+"上传进度:"
							+ 100 * bytesWrite / contentLength + "%");
				}
				Message msg=Message.obtain();
				msg.obj=new Object[] { progress,bytesWrite,contentLength };
				msg.what=UPLOAD_PROGRESS;
				handler.sendMessage(msg);
			}
		};
		// Wrapping the body in ProgressRequestBody produces the write reports, and tag(this) marks
		// the request with this instance.
		Request request = new Request.Builder().url(url)
				.post(new ProgressRequestBody(requestBody, progressListener)).tag(this).build();
		// The call is enqueued, so uploadFile returns at once and results arrive later through
		// handler.
		OkHttpUtil.mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				LogUtils.logError("[文件上传]"+url+"上传异常:", e);
				Message msg = Message.obtain();
				msg.obj = new Object[] { e };
				msg.what = UPLOAD_FAILURE;
				handler.sendMessage(msg);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// The body is read in full on the OkHttp thread. A successful response is passed to
				// success as a string; an error status goes to failure.
				String json = response.body().string();
				// One Message serves either outcome. On a non-success status the body that was
				// read is discarded, and an IOException naming the code goes to failure instead.
				Message msg = Message.obtain();
				if (!response.isSuccessful()) {
					msg.obj = new Object[] { new IOException("Unexpected code " + response.code()) };
					msg.what = UPLOAD_FAILURE;
					handler.sendMessage(msg);
					return;
				}
				msg.obj = new Object[] { json };
				msg.what = UPLOAD_SUCCESS;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 *
	 * @param url
	 *            请求的服务器路径
	 * @param parms
	 *            参数
	 * @param key
	 *            文件的表单字段名
	 * @param value
	 *            文件名
	 * @param mFile
	 *            要上传的文件
	 * @param mUploadFileCallBack
	 *            上传进度的回调对象
	 */
	public void uploadFile(final String url,
			Map<String, String> parms, String key, String value,final File mFile,
			UploadFileCallBack mUploadFileCallBack) {
		// Delegates with a null media type, so the file is sent as image/png.
		uploadFile(url,parms,key,value,null,mFile,mUploadFileCallBack);
	}

	/**
	 *下载文件的回调
	 * */
	public interface DownloadFileCallBack {
		public void success(File file);

		public void failure(Exception e);

		/**
		 * For downloads, progress is 0 whenever contentLength is not positive.
		 */
		public void progress(long progress, long bytesRead, long contentLength);
	}

	/**
	 * 文件上传的回调
	 * */
	public interface UploadFileCallBack {
		/**
		 * Receives the whole response body as a string, and only for successful status codes.
		 */
		public void success(String json);

		public void failure(Exception e);

		public void progress(long progress, long bytesRead, long contentLength);
	}

	/**
	 * Saves the body of url as name in the jallatec/file directory under external storage.
	 * cacheDir is used only when no external storage is mounted.
	 */
	public void downloadFile(final String url, File cacheDir, String name,
							 DownloadFileCallBack mDownloadFileCallBack) {
		this.mDownloadFileCallBack = mDownloadFileCallBack;
		File file;
		String sdPath = getSDPath();
		// getSDPath returns this value when external storage is not mounted.
		if ("".equals(sdPath)) {
			file = new File(cacheDir.getAbsolutePath(), FILE_SAVE_PATH);
		} else {
			file = new File(sdPath, FILE_SAVE_PATH);
		}
		// mkdirs also creates any missing parents of the save directory.
		if (!file.exists()) {
			file.mkdirs();
		}
		// Declared final so the anonymous callback can build the target path later on OkHttp's
		// thread.
		final String filePath = file.getAbsolutePath();
		UIProgressResponseListener uiProgressResponseListener = new UIProgressResponseListener() {
			@Override
			public void onUIResponseProgress(long bytesRead, long contentLength,
					boolean done) {
				LogUtils.info("[文件下载]文件总大小:" + contentLength / 1000
						+ "k,已经下载:" + bytesRead / 1000 + "k");
				// Guarded against unknown or zero length. For example, 300000 of 1200000 bytes
				// gives 25, while a contentLength of -1 gives 0.
				long progress = contentLength > 0 ? 100 * bytesRead / contentLength : 0;
				if (contentLength > 0) {
					LogUtils.info("[文件下载]"+url+"下载进度:"
							+ 100 * bytesRead / contentLength + "%");
				}
				Message msg = Message.obtain();
				msg.obj = new Object[] { progress, bytesRead, contentLength };
				msg.what = DOWNLOAD_PROGRESS;
				handler.sendMessage(msg);
			}
		};
		Request request = new Request.Builder().url(url).build();
		// ProgressHelper attaches the listener to the shared client, and the call on the returned
		// client is enqueued, so downloadFile returns before any data arrives.
		ProgressHelper
				.addProgressResponseListener(OkHttpUtil.mOkHttpClient,
						uiProgressResponseListener).newCall(request)
				.enqueue(new Callback() {
					// Target file for this response; it is reset to null if writing fails.
					private File file;
					@Override
					public void onFailure(Request request, IOException e) {
						LogUtils.logError("[文件下载]"+url+"下载异常:", e);
						Message msg = Message.obtain();
						msg.obj = new Object[] { e };
						msg.what = DOWNLOAD_FAILURE;
						handler.sendMessage(msg);
					}

					@Override
					public void onResponse(Response response) throws IOException {
						InputStream is = null;
						byte[] buf = new byte[4096];
						int len = 0;
						OutputStream fos = null;
						try {
							is = response.body().byteStream();
							if (!response.isSuccessful()) {
								// Caught below, so a bad status reaches the callback as
								// DOWNLOAD_FAILURE like any I/O error.
								throw new IOException("Unexpected code " + response.code());
							}
							// name is joined to the directory with a slash. FileOutputStream
							// truncates an existing file, so downloading the same name again
							// overwrites it.
							file = new File(filePath + "/" + name);
							if (!file.exists()) {
								file.createNewFile();
							}
							fos = new FileOutputStream(file);
							// Copies the body in 4096-byte chunks until read returns -1 at the end
							// of the stream.
							while ((len = is.read(buf)) != -1) {
								fos.write(buf, 0, len);
							}
							Message	msg = Message.obtain();
							msg.obj = new Object[] { file };
							msg.what = DOWNLOAD_SUCCESS;
							handler.sendMessage(msg);
							fos.flush();
						} catch (Exception e) {
							// Any exception from the status check, file creation or copying lands
							// here and is reported as DOWNLOAD_FAILURE.
							file = null;
							LogUtils.logException(e);
							Message msg = Message.obtain();
							msg.obj = new Object[] { e };
							msg.what = DOWNLOAD_FAILURE;
							handler.sendMessage(msg);
						} finally {
							// Both streams are closed whether or not the copy succeeded. An
							// IOException thrown by close propagates out of onResponse.
							if (is != null) {
								is.close();
							}
							if (fos != null) {
								fos.close();
							}
						}
					}
				});

	}

	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs this instance, and every callback runs on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each case unpacks the Object[] payload by position, matching what the sender packed.
			// Progress values were boxed to Long and are unboxed here.
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				if (mDownloadFileCallBack != null) {
					Object[] objs = (Object[]) msg.obj;
					File file = (File) objs[0];
					mDownloadFileCallBack.success(file);
				}
				break;
			case DOWNLOAD_FAILURE:
				if (mDownloadFileCallBack != null) {
					Object[] objs = (Object[]) msg.obj;
					Exception e = (Exception) objs[0];
					mDownloadFileCallBack.failure(e);
				}
				break;
			case DOWNLOAD_PROGRESS:
				if (mDownloadFileCallBack != null) {
					Object[] objs = (Object[]) msg.obj;
					long progress = (Long) objs[0];
					long bytesRead = (Long) objs[1];
					long contentLength = (Long) objs[2];
					mDownloadFileCallBack
							.progress(progress, bytesRead, contentLength);
				}
				break;
			case UPLOAD_SUCCESS:
				if (mUploadFileCallBack != null) {
					Object[] objs = (Object[]) msg.obj;
					String json = (String) objs[0];
					mUploadFileCallBack.success(json);
				}
				break;
			case UPLOAD_FAILURE:
				if (mUploadFileCallBack != null) {
					Object[] objs = (Object[]) msg.obj;
					Exception e = (Exception) objs[0];
					mUploadFileCallBack.failure(e);
				}
				break;
			case UPLOAD_PROGRESS:
				if (mUploadFileCallBack != null) {
					Object[] objs = (Object[]) msg.obj;
					long progress = (Long) objs[0];
					long bytesRead = (Long) objs[1];
					long contentLength = (Long) objs[2];
					mUploadFileCallBack.progress(progress, bytesRead,
							contentLength);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 获取SD卡目录
	 * */
	public String getSDPath() {
		// Returns the external storage root when its state is MEDIA_MOUNTED, and otherwise the
		// empty string, which makes downloadFile fall back to cacheDir.
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		if (sdDir == null) {
			return "";
		}
		return sdDir.toString();
	}

}
