/*
 * Decodes base64 image data into PNG files at three sizes and caches them under a base directory,
 * one subfolder per ImageCacheType, each named by the MD5 key of the data. processBase64ImageData
 * reports the files at once when all three valid files exist; otherwise it queues an ImageLoadTask
 * on one shared background thread. Repeat requests for the same key join a running task through
 * the static runningTasks map. The task writes each size to a temp file and renames it into the
 * cache, then calls every registered callback once on the worker thread.
 */
package com.elvavo.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.database.AppDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageHelper
{
	private static final String logTag = ImageHelper.class.getSimpleName();

	public static boolean isValidImageFile(File image)
	{
		if (image == null) return false;
		// Only the image header is read, so this check does not load pixel data.
		if (!image.isFile() || !image.exists()) return false;

		final int[] resolution = getImageResolution(image.getPath());

		// A file that cannot be decoded does not yield positive dimensions, so it counts as
		// invalid.
		return (resolution != null && resolution[0] > 0 && resolution[1] > 0);
	}

	public static int[] getImageResolution(String imagePath)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try
		{
			BitmapFactory.decodeFile(imagePath, options);
			return new int[] { options.outWidth, options.outHeight };
		}
		catch (Exception e)
		{
			ElvavoLog.errorWithThrowable(logTag, "getImageResolution", e);
		}
		return null;
	}

	public static int[] getImageResolution(byte[] imageData)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try
		{
			// A null array throws here; the exception is caught and the method returns null.
			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			return new int[] { options.outWidth, options.outHeight };
		}
		catch (Exception e)
		{
			ElvavoLog.errorWithThrowable(logTag, "getImageResolution", e);
		}
		return null;
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request.
	 * Example: 2048x1536 with 512x512 gives 2 (768/2 is not above 512), decoding to 1024x768. The
	 * same image with 96x96 steps 2, 4, 8 and stops because 768/8 equals 96, giving 8.
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static void saveBitmap(File saveFile, Bitmap bitmap, CompressFormat format, int quality) throws IOException
	{
		if (bitmap != null && format != null)
		{
			// Nothing is written and no file is created when the bitmap or format is null.
			FileOutputStream fos = new FileOutputStream(saveFile);
			bitmap.compress(format, quality, fos);
			fos.close();
		}
	}

	public static Bitmap decodeBase64Bitmap(String base64String, int reqWidth, int reqHeight, int minSampleSize)
	{
		Bitmap result = null;
		if (!TextUtils.isEmpty(base64String))
		{
			try
			{
				result = decodeSampledBitmap(org.jivesoftware.smack.util.Base64.decode(base64String), reqWidth, reqHeight, minSampleSize);
			}
			catch (Exception e)
			{
				ElvavoLog.errorWithThrowable(logTag, e.toString(), e);
			}
		}
		return result;
	}

	public static Bitmap decodeSampledBitmap(byte[] imageData, int reqWidth, int reqHeight, int minSampleSize)
	{
		Bitmap result = null;
		try
		{
			if (imageData != null)
			{
				int[] resolution = getImageResolution(imageData);
				if (resolution != null)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inSampleSize = calculateInSampleSize(resolution[0], resolution[1], reqWidth, reqHeight);
					// A minimum of 1 or less leaves the computed value unchanged. Otherwise it
					// acts as a floor: a computed 2 with a minimum of 4 decodes at 4.
					if (minSampleSize > 1)
					{
						options.inSampleSize = (options.inSampleSize >= minSampleSize) ? options.inSampleSize : minSampleSize;
					}
					result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
				}
			}
		}
		catch (Exception e)
		{
			ElvavoLog.errorWithThrowable(logTag, e.toString(), e);
		}
		return result;
	}

	public static String generateCacheKey(String imageData)
	{
		String key = null;
		if (imageData != null)
		{
			key = Md5Utils.md5OfString(imageData);
		}
		return key;
	}

	public static File getCacheFile(String cacheKey, ImageCacheType cacheType)
	{
		return getCacheFile(cacheKey, AppDatabase.getContext().getCacheDir(), cacheType);
	}

	private static File getCacheFile(String cacheKey, File baseDirectory, ImageCacheType cacheType)
	{
		File cacheFile = null;
		if (!TextUtils.isEmpty(cacheKey) && cacheType != null && baseDirectory != null && baseDirectory.exists())
		{
			// Path is base/<folder>/<key>.png, the same name that moveToCache writes.
			cacheFile = new File(cacheType.getDirectory(baseDirectory, false), cacheKey + ".png");
		}
		// A file that exists but does not decode to positive dimensions is treated as absent.
		return cacheFile != null && isValidImageFile(cacheFile) ? cacheFile : null;
	}

	private static Hashtable<ImageCacheType, File> buildCacheFileMap(String cacheKey, File baseDirectory)
	{
		final Hashtable<ImageCacheType, File> cacheFileMap = new Hashtable<ImageCacheType, File>();

		// Only types whose cached file is valid are put in the map, so its size shows how many
		// sizes are ready.
		if (!TextUtils.isEmpty(cacheKey) && baseDirectory != null && baseDirectory.exists())
		{
			File cacheFile;
			for (ImageCacheType cacheType : ImageCacheType.values())
			{
				cacheFile = getCacheFile(cacheKey, baseDirectory, cacheType);
				if (cacheFile != null) cacheFileMap.put(cacheType, cacheFile);
			}
		}

		return cacheFileMap;
	}

	// Process Image Data
	public static interface ImageCallback
	{
		/**
		 * Callback when image processed.
		 * @param cacheFiles mapping of cacheType and cached file, this value may be null
		 * @param fromProcessing true if an earlier callback of the same task already returned true
		 * @return true if callback success, otherwise return false
		 */
		public boolean onImageProcessed(boolean success, String cacheKey, Hashtable<ImageCacheType, File> cacheFiles, boolean fromProcessing);

		/**
		 * Whether the processing task should keep only a weak reference to this callback
		 * @return true to keep a weak reference, false to keep a strong one
		 */
		public boolean isCancelled();
	}

	public static enum ProcessBase64ImageDataResult
	{
		IMAGE_IS_READY, // Image is ready, no need to start processing
		PROCESS_IN_PROGRESS, // Image processing is in progress
		ERROR_IMAGE_DATA_INCORRECT, // Image data incorrect
		ERROR_CACHE_DIRECTORY_NOT_FOUND, // Cache directory not found
		ERROR_GENERATE_IMAGE_TOKEN_FAILURE, // Generate image token failure
	}

	/**
	 * Created on first use; a single thread runs the tasks one at a time in submission order.
	 */
	private static ExecutorService executor = null;
	/**
	 * Keyed by cache key; a task removes itself here when its run finishes.
	 */
	private static Hashtable<String, ImageLoadTask> runningTasks = new Hashtable<String, ImageLoadTask>();

	public static ProcessBase64ImageDataResult processBase64ImageData(String base64ImageData, ImageCallback callback)
	{
		return processBase64ImageData(base64ImageData, AppDatabase.getContext().getCacheDir(), callback);
	}

	public static ProcessBase64ImageDataResult processBase64ImageData(String base64ImageData, File baseDirectory, ImageCallback callback)
	{
		ProcessBase64ImageDataResult result = null;

		if (base64ImageData != null)
		{
			if (baseDirectory != null)
			{
				String cacheKey = generateCacheKey(base64ImageData);
				if (!TextUtils.isEmpty(cacheKey))
				{
					Hashtable<ImageCacheType, File> cacheFiles = buildCacheFileMap(cacheKey, baseDirectory);
					// Ready only when all three sizes have valid files; a partial set is
					// regenerated from scratch.
					if (ImageCacheType.values().length == cacheFiles.size())
					{
						if (callback != null)
						{
							callback.onImageProcessed(true, cacheKey, cacheFiles, false);
						}
						result = ProcessBase64ImageDataResult.IMAGE_IS_READY;
					}
					else
					{
						ImageLoadTask loadTask = null;
						if (runningTasks.containsKey(cacheKey))
						{
							loadTask = runningTasks.get(cacheKey);
						}

						boolean joined = false;
						if (loadTask != null)
						{
							// Locking the task makes the finished check and addCallback atomic. A
							// task that has already begun notifying refuses the callback, and a
							// new task is started instead.
							synchronized (loadTask)
							{
								if (!loadTask.isFinished())
								{
									loadTask.addCallback(callback);
									joined = true;
								}
							}
						}

						if (!joined)
						{
							if (executor == null)
							{
								executor = Executors.newSingleThreadExecutor();
							}
							loadTask = new ImageLoadTask(cacheKey, baseDirectory, base64ImageData);
							loadTask.addCallback(callback);
							runningTasks.put(cacheKey, loadTask);
							executor.submit(loadTask);
						}

						result = ProcessBase64ImageDataResult.PROCESS_IN_PROGRESS;
					}
				}
				else
				{
					result = ProcessBase64ImageDataResult.ERROR_GENERATE_IMAGE_TOKEN_FAILURE;
				}
			}
			else
			{
				result = ProcessBase64ImageDataResult.ERROR_CACHE_DIRECTORY_NOT_FOUND;
			}
		}
		else
		{
			result = ProcessBase64ImageDataResult.ERROR_IMAGE_DATA_INCORRECT;
		}

		// Error results notify the callback synchronously with failure and no key or files.
		if (result != ProcessBase64ImageDataResult.PROCESS_IN_PROGRESS
				&& result != ProcessBase64ImageDataResult.IMAGE_IS_READY
				&& callback != null)
		{
			callback.onImageProcessed(false, null, null, false);
		}

		return result;
	}

	private static class ImageLoadTask implements Runnable
	{
		private final String logTag = ImageLoadTask.class.getSimpleName();
		private String imageKey;
		private File baseDirectory;
		private String encodedImageData;

		/**
		 * Callbacks whose isCancelled returns true are held weakly in weakCallbacks; the others
		 * are held here.
		 */
		private Queue<ImageCallback> strongCallbacks;
		private Queue<WeakReference<ImageCallback>> weakCallbacks;
		private List<String> registeredCallbackIds;

		private volatile boolean finished = false;

		private Hashtable<ImageCacheType, File> tempFiles; // Work in process bitmap file
		private Hashtable<ImageCacheType, File> cacheDirectories; // Specific sub-directory of the baseDirectory
		private Hashtable<ImageCacheType, File> resultFiles; // Ready bitmap file

		public ImageLoadTask(String imageKey, File baseDirectory, String encodedImageData)
		{
			this.imageKey = imageKey;
			this.baseDirectory = baseDirectory;
			this.encodedImageData = encodedImageData;

			strongCallbacks = new ConcurrentLinkedQueue<ImageCallback>();
			weakCallbacks = new ConcurrentLinkedQueue<WeakReference<ImageCallback>>();
			registeredCallbackIds = new ArrayList<String>();

			tempFiles = new Hashtable<ImageCacheType, File>();
			cacheDirectories = new Hashtable<ImageCacheType, File>();
			resultFiles = new Hashtable<ImageCacheType, File>();
		}

		/**
		 * Callbacks are deduplicated by their hashCode text, so a second callback with an equal
		 * hashCode is ignored. Additions after finished is set are dropped.
		 */
		public synchronized void addCallback(ImageCallback cb)
		{
			if (!finished && cb != null)
			{
				String cbId = String.valueOf(cb.hashCode());
				if (!registeredCallbackIds.contains(cbId))
				{
					registeredCallbackIds.add(cbId);
					if (cb.isCancelled())
					{
						weakCallbacks.add(new WeakReference<ImageCallback>(cb));
					}
					else
					{
						strongCallbacks.add(cb);
					}
				}
			}
		}

		@Override
		public void run()
		{
			boolean success = false;

			if (!TextUtils.isEmpty(imageKey))
			{
				if (prepareCacheDirectories())
				{
					if (createTempFiles())
					{
						if (!TextUtils.isEmpty(encodedImageData))
						{
							ElvavoLog.debug(logTag, "start decode image data for " + imageKey);

							File file;
							boolean writeSuccess = true;
							// Each size decodes the whole base64 string again, capped at that
							// type's size limit.
							for (ImageCacheType cacheType : ImageCacheType.values())
							{
								file = tempFiles.get(cacheType);
								if (!writeResizedBitmap(file, cacheType))
								{
									writeSuccess = false;
									break;
								}
							}

							if (writeSuccess)
							{
								boolean moveAllFileSuccess = true;
								for (ImageCacheType cacheType : ImageCacheType.values())
								{
									// All types are attempted even after one fails. Files already
									// moved stay in the cache, but the run is still reported as
									// failed.
									file = moveToCache(tempFiles.get(cacheType), cacheType);
									if (file != null)
									{
										resultFiles.put(cacheType, file);
									}
									else
									{
										moveAllFileSuccess = false;
									}
								}

								if (moveAllFileSuccess)
								{
									success = true;
									ElvavoLog.debug(logTag, "decode image data success");
								}
							}

							ElvavoLog.debug(logTag, "finish decode image data for " + imageKey);
						}
						else
						{
							ElvavoLog.debug(logTag, "encodedImageData is empty?");
						}

						// Delete temp files
						deleteTempFiles();
					}
					else
					{
						ElvavoLog.debug(logTag, "build temp files failure");
					}
				}
				else
				{
					ElvavoLog.debug(logTag, "build cache directory failure");
				}
			}

			if (!success)
			{
				// Callbacks receive null files whenever any step failed.
				resultFiles = null;
			}

			if (!TextUtils.isEmpty(imageKey) && runningTasks.containsKey(imageKey))
			{
				runningTasks.remove(imageKey);
			}

			// Set under the same lock as addCallback. After this point no callback can be added,
			// so the queues below are complete.
			synchronized (this)
			{
				finished = true;
			}
			boolean fromProcessing = false;

			if (strongCallbacks.size() > 0)
			{
				boolean callbackResult;
				for (ImageCallback cb : strongCallbacks)
				{
					callbackResult = false;
					try
					{
						if (cb.onImageProcessed(success, imageKey, resultFiles, fromProcessing)) callbackResult = true;
					}
					catch (Exception e)
					{
						ElvavoLog.errorWithThrowable(logTag, e.toString(), e);
					}
					// Once any callback returns true, later callbacks, including weak ones,
					// receive fromProcessing as true. Strong callbacks are always called before
					// weak ones.
					if (callbackResult) fromProcessing = true;
				}
			}

			if (weakCallbacks.size() > 0)
			{
				boolean callbackResult;
				for (WeakReference<ImageCallback> wcb : weakCallbacks)
				{
					ImageCallback cb = wcb.get();
					// A weakly held callback that was already garbage collected is skipped.
					if (cb != null)
					{
						callbackResult = false;
						try
						{
							if (cb.onImageProcessed(success, imageKey, resultFiles, fromProcessing)) callbackResult = true;
						}
						catch (Exception e)
						{
							ElvavoLog.errorWithThrowable(logTag, e.toString(), e);
						}
						if (callbackResult) fromProcessing = true;
					}
				}
			}

			strongCallbacks.clear();
			weakCallbacks.clear();
		}

		public boolean isFinished()
		{
			return finished;
		}

		private boolean prepareCacheDirectories()
		{
			boolean result = false;

			if (baseDirectory != null && baseDirectory.isDirectory())
			{
				result = true;
				File dir;
				for (ImageCacheType cacheType : ImageCacheType.values())
				{
					// Creates each missing directory. The result turns false if any directory
					// still does not exist afterwards.
					dir = cacheType.getDirectory(baseDirectory, true);
					if (dir != null)
					{
						cacheDirectories.put(cacheType, dir);
						if (!dir.exists())
						{
							result = false;
						}
					}
				}
			}
			else
			{
				ElvavoLog.debug(logTag, "directory is incorrect?");
			}

			return result;
		}

		private boolean writeResizedBitmap(File tempImageFile, ImageCacheType imageCacheType)
		{
			boolean result = true;

			if (tempImageFile != null && imageCacheType != null)
			{
				// A minimum sample size of 1 adds no floor, so only the size limit sets the
				// downscale.
				Bitmap decodedBitmap = decodeBase64Bitmap(encodedImageData, imageCacheType.getSizeLimit(), imageCacheType.getSizeLimit(), 1);
				if (decodedBitmap != null)
				{
					try
					{
						saveBitmap(tempImageFile, decodedBitmap, CompressFormat.PNG, 100);
					}
					catch (Exception e)
					{
						ElvavoLog.errorWithThrowable(logTag, e.toString(), e);
						result = false;
					}
					if (!decodedBitmap.isRecycled())
					{
						try
						{
							decodedBitmap.recycle();
						}
						catch (Exception e)
						{
							ElvavoLog.debug(logTag, "Error on recycle image, " + e.toString());
						}
					}
				}
				else
				{
					ElvavoLog.debug(logTag, "decode bitmap failure");
					result = false;
				}
			}
			else
			{
				ElvavoLog.debug(logTag, "tempImageFile/imageCacheType is null?");
				result = false;
			}

			return result;
		}

		private File moveToCache(File tempImageFile, ImageCacheType imageCacheType)
		{
			File resultFile = null;

			if (tempImageFile != null && tempImageFile.exists() && imageCacheType != null)
			{
				if (cacheDirectories.containsKey(imageCacheType))
				{
					File cacheDirectory = cacheDirectories.get(imageCacheType);
					if (cacheDirectory.exists())
					{
						resultFile = new File(cacheDirectory, imageKey + ".png");
						if (resultFile.exists())
						{
							final boolean deleteResult = resultFile.delete();
							ElvavoLog.debug(logTag, "delete old file:" + resultFile.getPath() + " " + deleteResult);
						}
						// The existing file is deleted first so the rename does not collide with
						// an older cached copy.
						if (!tempImageFile.renameTo(resultFile))
						{
							resultFile = null;
						}
					}
					else
					{
						ElvavoLog.debug(logTag, "Cache Directory not exists (" + imageCacheType.name() + ")?");
					}
				}
				else
				{
					ElvavoLog.debug(logTag, "Cache Directory not found (" + imageCacheType.name() + ")?");
				}
			}

			return resultFile;
		}

		private boolean createTempFiles()
		{
			boolean result = false;

			if (baseDirectory != null && baseDirectory.isDirectory())
			{
				File tempFile;
				result = true;
				for (ImageCacheType cacheType : ImageCacheType.values())
				{
					// Temp files are created inside each type's own cache folder, using the IMG_
					// prefix and .png suffix.
					tempFile = cacheType.createTempFile(baseDirectory);
					if (tempFile != null)
					{
						tempFiles.put(cacheType, tempFile);
					}
					else
					{
						result = false;
						break;
					}
				}
			}
			else
			{
				ElvavoLog.debug(logTag, "directory is incorrect?");
			}

			return result;
		}

		private void deleteTempFiles()
		{
			File tempFile;
			for (ImageCacheType cacheType : ImageCacheType.values())
			{
				if (tempFiles.containsKey(cacheType))
				{
					tempFile = tempFiles.get(cacheType);
					if (tempFile != null && tempFile.exists())
					{
						final boolean deleteResult = tempFile.delete();
						ElvavoLog.debug(logTag, "delete tempImageFile[" + cacheType.name() + "] " + deleteResult);
					}
				}
			}
		}
	}

	public static enum ImageCacheType
	{
		/**
		 * The size limit is passed as both the requested width and height when decoding.
		 */
		FULL("full", 512),
		MINI("mini", 256),
		MICRO("micro", 96);

		private String mFolderName;
		private int mSizeLimit;

		ImageCacheType(String folderName, int sizeLimit)
		{
			mFolderName = folderName;
			mSizeLimit = sizeLimit;
		}

		public File getDirectory(File baseDirectory, boolean createIfNeeded)
		{
			File directory = null;

			if (baseDirectory != null)
			{
				// An empty folder name would make the type use the base directory itself.
				directory = (!TextUtils.isEmpty(mFolderName)) ? new File(baseDirectory, mFolderName) : baseDirectory;
			}

			if (directory != null && createIfNeeded && !directory.exists())
			{
				boolean result = directory.mkdirs();
				ElvavoLog.debug(logTag, "Build dir " + directory.getAbsolutePath() + ", result:" + result);
			}

			return directory;
		}

		public File createTempFile(File baseDirectory)
		{
			File tempFile = null;

			File directory = getDirectory(baseDirectory, true);
			if (directory != null && directory.exists())
			{
				try
				{
					tempFile = File.createTempFile("IMG_", ".png", directory);
				}
				catch (Exception e)
				{
					ElvavoLog.errorWithThrowable(logTag, "Error on create tempFile:" + e.toString(), e);
				}
			}

			return tempFile;
		}

		public int getSizeLimit()
		{
			return mSizeLimit;
		}
	}
}
