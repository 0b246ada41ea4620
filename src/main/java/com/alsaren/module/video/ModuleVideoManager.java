/*
 * Serves remote commands about the videos in the device's MediaStore: their count and total size,
 * lists, thumbnails, deletes, renames, and saving a pushed file by having it scanned in.
 * RecvCommand dispatches each AndroidTask by command type. The newer commands first parse a
 * version prefix and a uuid JSON, then decompress a body, query or change rows through the
 * ContentResolver, and answer through the inherited sendQuickCommand, SendMessage or
 * SendMessageByteArray. Deletes are handed to the media manager, which must be set beforehand, and
 * the reply comes later through VideoCallbackListener. A save races the scanner callback against
 * timer and broadcast fallbacks, and task.status is the shared flag that lets only one of them
 * reply.
 */
package com.alsaren.module.video;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidCommandVersion;
import com.alsaren.AndroidObject;
import com.alsaren.AndroidTask;
import com.alsaren.AndroidTask.TaskStatus;
import com.alsaren.common.TypeIdCallbackListener;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleManager;
import com.alsaren.module.media.ModuleMediaManager;
import com.alsaren.util.BitmapUtil;
import com.alsaren.util.ByteUtils;
import com.alsaren.util.CursorUtil;
import com.alsaren.util.FileUtil;
import com.alsaren.util.StringUtils;
import com.alsaren.util.ZipUtils;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works on the context field inherited from DhModule, so init must have run before any command is
 * handled.
 */
public class ModuleVideoManager extends DhModule {
	
	/**
	 * Batch size for queryVideoInfo: each run of 20 videos goes out as one SendVideoList message.
	 */
	final int kMaxNumber = 20;
	/**
	 * Size of the fixed header at the start of each SendVideoList buffer, which holds the JSON
	 * array of block lengths followed by zero padding.
	 */
	final int kHeaderLength = 512;
	
	/**
	 * Must be set through setMediaManager before a delete command arrives. deleteVideo and
	 * deleteAllVideos call it with no null check, so a missing manager throws and those methods
	 * return false.
	 */
	protected ModuleMediaManager mediaManager = null;
	public ModuleMediaManager getMediaManager() {
		return mediaManager;
	}

	public void setMediaManager(ModuleMediaManager mediaManager) {
		this.mediaManager = mediaManager;
	}

	static public final int moduleVersion_ = 9;

	/**
	 * Plain holder filled by queryNewVideo or by decoded request JSON. infoByte is scratch space
	 * that SendVideoList fills in its first pass and reads in its second.
	 */
	public static class VideoInfo {
		public Long id;
		public String name;
		public String displayName;
		public String format;
		public String lastUpdateTime;
		public String playTimeStr;
		public String path;
		public byte[] thumbnail;
		public long playTime;
		public long size;
		public boolean isSdCard;
		public byte[] infoByte;

		@Override
		public String toString() {
			// Concatenating thumbnail prints the array's type and identity hash, not its bytes.
			String str = "_id:" + id + " videoName:" + name + " videoPlayTime:"
					+ playTime + " " + "playTimeStr:" + playTimeStr + " videoSize:"
					+ size + " videoFormat:" + format + " lastUpdateTime:"
					+ lastUpdateTime + " BitmapByte:" + thumbnail + " IsSdCard:"
					+ isSdCard + " path:" + path;
			return str;
		}
	}
	
	public ModuleVideoManager() {

	}
	
	@Override
	public void init(Context context){
		super.init(context);
	}

	/**
	 * Collection used by most queries, deletes and updates here, and a hook subclasses can
	 * override. DoTimerTask and the scan callback build their URIs another way.
	 */
	protected Uri getVideoExternalUri() {
		return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * Passed to mediaManager.deleteMedia with the task id so the delete reply can be sent once the
	 * manager fires its property change. Only the id is kept, and the task is looked up again when
	 * the event comes.
	 */
	static public class VideoCallbackListener implements TypeIdCallbackListener {
    	
    	private long taskId;
    	
    	public long getTaskId() {
    		return taskId;
    	}
    	
    	public void setTaskId(long taskId) {
    		this.taskId = taskId;
    	}

		private ArrayList<Long> modifyIds;
		public ArrayList<Long> getModifyIds() {
			return modifyIds;
		}

		@Override
		public void setModifyIds(ArrayList<Long> modifyIds) {
			this.modifyIds = modifyIds;
		}

		@Override
    	public void propertyChange(PropertyChangeEvent evt) {
			// If the task is no longer known to the module manager, no reply is sent.
			AndroidTask androidTask = DhModuleManager.getInstance().getAndroidTask(null, taskId);
			if (androidTask != null) {
				// The event's new value must be an Integer. A value of -1 sets the task to finish,
				// and any other value sets it to fail.
				Integer count = (Integer)evt.getNewValue();
				Log.d("Async-call-result", count + "");
				// The reply goes out through whichever module is registered for the count-and-size
				// command type, which need not be this instance.
				DhModule module = DhModuleManager.getInstance().getModule(AndroidCommand.kCommandTypeGetVideoCountAndSize);
				
				androidTask.status = (short)(count == -1 ? TaskStatus.kTaskStatusFinish.ordinal() : TaskStatus.kTaskStatusFail.ordinal());
				AndroidObject androidObject = new AndroidObject();
				androidObject.uuid = androidTask.deviceId;
				androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
				androidObject.type = AndroidObject.kIAUObjectContentTypeString;
				JSONArray a = new JSONArray();
				// modifyIds must have been set before the event fires, because iterating a null
				// list throws. The ids are sent back as a JSON array string.
				for (Long imageId : modifyIds) {
					a.put(imageId);
				}
				androidObject.dataStr = a.toString();
				Log.d("video-list: ", androidObject.dataStr);
				module.sendQuickCommand(androidTask, androidObject);
			}
    	}
    }

	@Override
	public boolean RecvCommand(AndroidTask task) {
		boolean isHandled = false;

		AndroidCommand command = AndroidCommand.valueOf(task.commandType);// 命令编号
		
		switch (command) {
		case kCommandTypeGetVideoCountAndSize: // 视频总大小
			isHandled = getVideoCountAndSize(task);
			break;
		case kCommandTypeGetVideoList: // 获取视频列表
			isHandled = getVideoList(task);
			break;
		case kCommandTypeDoVideoDelete: // 删除
			isHandled = doDeleteVideo(task);
			break;
		case kCommandTypeDoDeleteAllVideos: // 清除
			try {
				byte[] content = (byte[]) task.data;
				// A non-numeric prefix makes Integer.parseInt throw, which the catch below turns
				// into an unhandled command.
				int index = ByteUtils.searchByte(content, (byte) 0x00);// "\0"
				String ver = new String(content, 0, index, StandardCharsets.UTF_8);									

				int version = Integer.parseInt(ver);
				if (version == AndroidCommandVersion.kIAUProtocolVersion_1_0) {
					isHandled = deleteAllVideos(task, content, index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case kCommandTypeDoVideoUpdateNewMode: // 更新视频
			try {
				byte[] content = (byte[]) task.data;
				int index = ByteUtils.searchByte(content, (byte) 0x00);// "\0"
				String ver = new String(content, 0, index, StandardCharsets.UTF_8);			

				int version = Integer.parseInt(ver);
				if (version == AndroidCommandVersion.kIAUProtocolVersion_1_0) {
					isHandled = doUpdateVideoNewMode(task, content, index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case kCommandTypeDoVideoSaveNewMode: // 保存
			try {
				byte[] content = (byte[]) task.data;
				int ver_index = ByteUtils.searchByte(content, (byte)0);
				String ver = new String(content, 0, ver_index, StandardCharsets.UTF_8);
				
				int version = Integer.parseInt(ver);
				if (version == AndroidCommandVersion.kIAUProtocolVersion_1_0) {
					isHandled = doSaveVideoNewMode(task, content, ver_index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case kCommandTypeGetVideoListNewMode: // 获取列表
			try {
				byte[] content = (byte[]) task.data;
				int index = ByteUtils.searchByte(content, (byte) 0x00);
				String ver = new String(content, 0, index, StandardCharsets.UTF_8);							
				int version = Integer.parseInt(ver);
				if (version == AndroidCommandVersion.kIAUProtocolVersion_1_0) {
					isHandled = getVideoListNewMode(task, content, index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case kCommandTypeGetVideoThumbnailNewMode: // 获取缩略图
			try {
				byte[] content = (byte[]) task.data;
				int index = ByteUtils.searchByte(content, (byte) 0x00);// "\0"
				String ver = new String(content, 0, index, StandardCharsets.UTF_8);
												
				int version = Integer.parseInt(ver);						
				if (version == AndroidCommandVersion.kIAUProtocolVersion_1_0) {
					isHandled = getVideoThumbnailNewMode(task, content, index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case kCommandTypeDoVideoDeleteNewMode: // 删除
			try {
				byte[] content = (byte[]) task.data;
				int index = ByteUtils.searchByte(content, (byte) 0x00);// "\0"
				String ver = new String(content, 0, index, StandardCharsets.UTF_8);
				
				int version = Integer.parseInt(ver);
				if (version == AndroidCommandVersion.kIAUProtocolVersion_1_0) {
					isHandled = deleteVideo(task, content, index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		}

		return isHandled;
	}
	
	/**
	 * Example of the uuid slice: version "1" puts the zero at verIndex 1, so infoIndex is 2. With
	 * the next zero at jsonIndex 20, the length is 20-1-1 = 18, covering bytes 2 to 19. The
	 * decompressed body is a JSON array of ids. The reply is left to the listener, and the boolean
	 * comes from deleteMedia.
	 */
	public boolean deleteVideo(AndroidTask task, byte[] content, int verIndex) {
		int infoIndex = verIndex + 1;
		try {
			
			int jsonIndex = ByteUtils.searchByte(content, (byte) 0x00, infoIndex);// "\0"
			String json = new String(content, infoIndex, jsonIndex - verIndex - 1, StandardCharsets.UTF_8);
			JSONObject uuidJson = new JSONObject(json);
			task.deviceId = uuidJson.getString("uuid");
			
			json = ZipUtils.deCompressString(content, jsonIndex + 1, content.length - jsonIndex - 1);
			JSONArray a = new JSONArray(json);
			VideoCallbackListener videoCallbackListener = new VideoCallbackListener();
			videoCallbackListener.setTaskId(task.taskId);
			return mediaManager.deleteMedia(task, a, getVideoExternalUri(), videoCallbackListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * The status is marked failed first, so the early return on a null cursor leaves the task
	 * failed. Every _ID in the collection is collected and passed to the same delete path as
	 * deleteVideo.
	 */
	public boolean deleteAllVideos(AndroidTask task, byte[] content, int verIndex) {
		task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
		int infoIndex = verIndex + 1;
		Cursor cursor = null;
		try {
			int jsonIndex = ByteUtils.searchByte(content, (byte) 0x00, infoIndex);// "\0"
			String json = new String(content, infoIndex, jsonIndex - verIndex - 1, StandardCharsets.UTF_8);
			JSONObject uuidJson = new JSONObject(json);
			task.deviceId = uuidJson.getString("uuid");
			
			cursor = context.getContentResolver().query(getVideoExternalUri(),
					new String[] { MediaStore.MediaColumns._ID }, null, null,
					null);
			if (cursor == null) {
    			return false;
    		}
			JSONArray a = new JSONArray();
			while (cursor.moveToNext()) {
				a.put(cursor.getLong(0));
			}

			VideoCallbackListener videoCallbackListener = new VideoCallbackListener();
			videoCallbackListener.setTaskId(task.taskId);
			return mediaManager.deleteMedia(task, a, getVideoExternalUri(), videoCallbackListener);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}
	
	/**
	 * Streams the list in pieces so a large library does not go out as one message. Each full
	 * chunk of 1000 rows is sent with status doing, then any remainder, then a finish message
	 * whose null dataStr marks the end. For example, 2500 videos give sends at 1000, 2000 and 2500
	 * rows, then the terminator, four messages in all. The return value is the result of the last
	 * send only.
	 */
	public boolean getVideoListNewMode(AndroidTask task, byte[] content, int verIndex) {
		int infoIndex = verIndex + 1;
		int jsonIndex = ByteUtils.searchByte(content, (byte) 0x00, infoIndex);
		boolean isOk = false;
		Cursor cursor = null;
		
		try {
			String json = new String(content, infoIndex, jsonIndex - verIndex - 1, StandardCharsets.UTF_8);
			JSONObject uuidJson = new JSONObject(json);
			task.deviceId = uuidJson.getString("uuid");
			
			cursor = context
					.getContentResolver()
					.query(getVideoExternalUri(), null, null, null,
							MediaStore.Video.Media.TITLE + " COLLATE NOCASE");

			if (cursor == null) {
				return false;
			}

			JSONArray a = new JSONArray();
			// An abort stops reading rows, but the code after the loop still sends what is pending
			// and then the finish message.
			while (cursor.moveToNext() && task.status != TaskStatus.kTaskStatusAbort.ordinal()) {
				JSONObject jo = new JSONObject();
				// No thumbnail is built here, and isSdCard is passed as true, so every entry
				// reports "1".
				VideoInfo vi = queryNewVideo(cursor, false, true);
				jo.put("id", vi.id.longValue());
				jo.put("name", vi.name);
				jo.put("format", vi.format);
				jo.put("lastUpdateTime", vi.lastUpdateTime);
				jo.put("path", vi.path);
				jo.put("playTime", vi.playTimeStr);
				jo.put("size", vi.size + "");
				jo.put("isSdCard", (vi.isSdCard ? "1" : "0"));

				a.put(jo);

				// The array is replaced after each send, so this fires once per 1000 rows.
				if (a.length() % 1000 == 0) {
					task.status = (short)TaskStatus.kTaskStatusDoing.ordinal();
					AndroidObject androidObject = new AndroidObject();
					androidObject.uuid = task.deviceId;
					androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
					androidObject.type = AndroidObject.kIAUObjectContentTypeString;
					androidObject.dataStr = a.toString();
					sendQuickCommand(task, androidObject);
					a = new JSONArray();
				}
			}

			AndroidObject androidObject = new AndroidObject();
			androidObject.uuid = task.deviceId;
			androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
			androidObject.type = AndroidObject.kIAUObjectContentTypeString;
			if (a.length() > 0) {
				task.status = (short)TaskStatus.kTaskStatusDoing.ordinal();
				androidObject.dataStr = a.toString();
				sendQuickCommand(task, androidObject);
			}
			
			task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
			androidObject.dataStr = null;
			isOk = sendQuickCommand(task, androidObject);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return isOk;
	}
	
	/**
	 * The body JSON must carry id and path. The stored micro thumbnail for the id is tried first,
	 * and one is generated from the file at path only if that gives null. On success the request
	 * JSON is echoed in info, with the image bytes as binary data. Any exception, missing bitmap
	 * or failed conversion falls through to the string fail reply at the end.
	 */
	public boolean getVideoThumbnailNewMode(AndroidTask task,
			byte[] content, int verIndex) {
		int infoIndex = verIndex + 1;
		int jsonIndex = ByteUtils.searchByte(content, (byte) 0x00, infoIndex);// "\0"
		try {
			String json = new String(content, infoIndex, jsonIndex - verIndex - 1, StandardCharsets.UTF_8);
			JSONObject uuidJson = new JSONObject(json);
			task.deviceId = uuidJson.getString("uuid");
			
			json = ZipUtils.deCompressString(content, jsonIndex + 1, content.length - jsonIndex - 1);
			JSONObject a = new JSONObject(json);
			long id = a.getLong("id");
			String path = a.getString("path");
			Bitmap bitmap = MediaStore.Video.Thumbnails
					.getThumbnail(getContext().getContentResolver(), id,
							MediaStore.Video.Thumbnails.MICRO_KIND, null);

			if (bitmap == null) {
				bitmap = ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Video.Thumbnails.MICRO_KIND);
			}
			
			byte[] bytes = null;
			if (bitmap != null) {
				bytes = BitmapUtil.convertBitmap2Bytes(bitmap);					
			}
			if (bytes != null) {
				task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
				AndroidObject androidObject = new AndroidObject();
				androidObject.info = a.toString();
				androidObject.uuid = task.deviceId;
				androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
				androidObject.type = AndroidObject.kIAUObjectContentTypeBinary;
				androidObject.data = bytes;
				androidObject.data_length = bytes.length;
				return sendQuickCommand(task, androidObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
		AndroidObject androidObject = new AndroidObject();
		androidObject.uuid = task.deviceId;
		androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
		androidObject.type = AndroidObject.kIAUObjectContentTypeString;
		return sendQuickCommand(task, androidObject);
	}
	
	/**
	 * Builds one buffer as a header followed by data blocks. The header is a JSON array of string
	 * lengths, two per video: the info JSON size, then the thumbnail size, which is "0" when there
	 * is none. For example, infos of 100 and 150 bytes with thumbnails of 2000 and none give
	 * ["100","2000","150","0"] and a total of 512+100+2000+150 = 2762. The first info starts at
	 * 512, its thumbnail at 612, and the second info at 2612.
	 */
	public void SendVideoList(AndroidTask task, List<VideoInfo> list) {
		JSONArray a = new JSONArray();
		int dataOffset = kHeaderLength;
		int maxlen = list.size();
		
		try {
			for (int i = 0; i < maxlen; i++) {
				VideoInfo vi = list.get(i);
				JSONObject jo = new JSONObject();
				jo.put("id", vi.id);
				jo.put("name", vi.name);
				jo.put("format", vi.format);
				jo.put("lastUpdateTime", vi.lastUpdateTime + "");
				jo.put("path", vi.path);
				jo.put("playTime", vi.playTimeStr + "");
				jo.put("size", vi.size + "");
				jo.put("isSdCard", (vi.isSdCard ? 1 : 0) + "");
				String str = jo.toString();
				Log.d("video", str);
				
				vi.infoByte = str.getBytes(StandardCharsets.UTF_8);

				a.put(vi.infoByte.length + "");
				
				// The first pass only totals the buffer size and records each info's bytes, so the
				// array can be allocated once.
				dataOffset = dataOffset + vi.infoByte.length;
				long thumbnailLen = 0;
				if (vi.thumbnail != null) {
					thumbnailLen = vi.thumbnail.length;
				}
				
				a.put(thumbnailLen + "");
				dataOffset = (int)(dataOffset + thumbnailLen);
			}

			byte[] b = new byte[dataOffset];
			Arrays.fill(b, (byte) 0x00);
			byte[] aBytes = a.toString().getBytes(StandardCharsets.UTF_8);
			System.arraycopy(aBytes, 0, b, 0, aBytes.length);

			// The second pass rewinds to the end of the header and writes the blocks in the same
			// order as the length pairs, which is how the receiver finds each block.
			dataOffset = kHeaderLength;
			
			for (int i = 0; i < maxlen; i++) {
				VideoInfo vi = list.get(i);

				System.arraycopy(vi.infoByte, 0, b, dataOffset, vi.infoByte.length);
				
				dataOffset = dataOffset + vi.infoByte.length;
				if (vi.thumbnail != null) {
					System.arraycopy(vi.thumbnail, 0, b, dataOffset, vi.thumbnail.length);
					dataOffset = dataOffset + vi.thumbnail.length;
				}
			}
			SendMessageByteArray(b, task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the rows in batches of kMaxNumber, clearing the list after each send. For example, 45
	 * videos give sends of 20, 20 and then 5. An abort stops the loop and suppresses the last
	 * partial batch.
	 */
	public void queryVideoInfo(AndroidTask task, Cursor cursor, ArrayList<VideoInfo> list, boolean isSdCard) {
		if (cursor == null) {
			return;
		}

		VideoInfo vi = null;
		int size = 0;

		while (cursor.moveToNext() && task.status != TaskStatus.kTaskStatusAbort.ordinal()) {
			// Thumbnails are generated for every row in this path, and queryNewVideo never returns
			// null, so size counts every row read.
			vi = queryNewVideo(cursor, true, isSdCard);
			if (vi != null) {
				size++;
				list.add(vi);
			}
			
			if (size % kMaxNumber == 0) {
				SendVideoList(task, list);
				list.clear();
			}
		}
		
		// The modulo check avoids a second, empty send when the total is an exact multiple of 20,
		// and sends nothing at all for an empty library.
		if (task.status != TaskStatus.kTaskStatusAbort.ordinal() && size % kMaxNumber > 0) {
			SendVideoList(task, list);
			list.clear();
		}
	}

	/**
	 * Sends the list in the older batched format, then a final "1" message. The status becomes
	 * finish unless the task was aborted. It returns true even if the query threw.
	 */
	public boolean getVideoList(AndroidTask task) {
		ArrayList<VideoInfo> list = new ArrayList<VideoInfo>();
		Cursor cursor = null;
		try {
			cursor = context
					.getContentResolver()
					.query(getVideoExternalUri(), null, null, null,
							MediaStore.Video.Media.TITLE + " COLLATE NOCASE");

			queryVideoInfo(task, cursor, list, true);
	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		if (task.status != TaskStatus.kTaskStatusAbort.ordinal()) {
			task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
		}
		
		list.clear();
		SendMessage("1", task);
		return true;
	}

	/**
	 * Pair.first is the count and Pair.second is the summed SIZE column in bytes. A null cursor
	 * gives (0, 0). An exception partway through returns the totals gathered up to that row.
	 */
	public Pair<Long, Long> queryVideoCountAndSize() {
		long size = 0, count = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
			        getVideoExternalUri(),
					new String[] { MediaStore.MediaColumns.SIZE }, null, null,
					null);
			
			if (cursor == null) {
				return new Pair<Long, Long>(count, size);
			}
			
			while (cursor != null && cursor.moveToNext()) {
				size = size + cursor.getLong(0);
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return new Pair<Long, Long>(count, size);
	}
	
	/**
	 * Replies with JSON such as {"count":3,"size":1048576}. If building the JSON fails, it returns
	 * false and sends nothing.
	 */
	public boolean getVideoCountAndSize(AndroidTask task) {
		Pair<Long, Long> p = queryVideoCountAndSize();
		JSONObject jo = new JSONObject();
		try {
			jo.put("count", p.first);
			jo.put("size", p.second);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		String str = jo.toString();
		task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
		return SendMessage(str, task);
	}

	/**
	 * Older format: the data is plain UTF-8 JSON whose id and isSdCard values are read as strings.
	 * A missing key throws and ends in the "0" fail reply. Success replies "1".
	 */
	public boolean doDeleteVideo(AndroidTask task) {
		try {
			String str = new String((byte[]) task.data, StandardCharsets.UTF_8);
			JSONObject json = new JSONObject(str);
			boolean isSdCard = json.getString("isSdCard").equals("1");
			if (removeVideo(json.getString("id"), isSdCard)) {
				task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
				SendMessage("1", task);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
		SendMessage("0", task);
		return false;
	}

	/**
	 * Succeeds only if a row for the id exists. The row is deleted first. If delete reports no
	 * rows, a fresh query decides the outcome instead, and a missing row still counts as success.
	 * A non-numeric id throws and returns false.
	 */
	public boolean removeVideo(String id, boolean isSdCard) {
		ContentResolver contentResolver = context.getContentResolver();
		boolean isOk = false, requeried =false;
		Cursor cursor = null;
		String path = null;
		try {
			Uri uriDel = ContentUris.withAppendedId(getVideoExternalUri(), Long.parseLong(id));
			cursor = contentResolver.query(uriDel,
					new String[] { MediaStore.MediaColumns.DATA }, null, null,
					null);
			
		    if (cursor != null && cursor.moveToNext()) {
				path = CursorUtil.getStringValue(cursor, MediaStore.MediaColumns.DATA).first;
				int n = contentResolver.delete(uriDel, null, null);
				isOk = (n > 0);
				if (!isOk) {
					// the row may already be gone even though nothing was deleted
					cursor.close();
					cursor = contentResolver.query(uriDel,
							new String[] { MediaStore.MediaColumns.DATA }, null, null,
							null);
					// A null cursor counts as "row gone" just like an empty one.
					isOk = (cursor == null || cursor.getCount() <= 0);
					requeried = true;
				}
			}
		    
		    // The file on disk is removed only when delete itself reported rows and a path was
		    // read. After a re-query the file is left alone.
		    if (!requeried && isOk ) {
		    	if (path != null) {
		    		File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
		    	}
		    }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isOk;
	}
	
	/**
	 * The body JSON must carry id, name, path and isSdCard. On success the final name and path,
	 * which may differ from the request, are written back into the request JSON and echoed with
	 * finish. Otherwise a fail reply with no data is sent.
	 */
	public boolean doUpdateVideoNewMode(AndroidTask task, byte[] content, int verIndex) {
		int infoIndex = verIndex + 1;
		int jsonIndex = ByteUtils.searchByte(content, (byte) 0x00, infoIndex);
		try {
			String json = new String(content, infoIndex, jsonIndex - verIndex - 1, StandardCharsets.UTF_8);
			JSONObject uuidJson = new JSONObject(json);
			task.deviceId = uuidJson.getString("uuid");
			json = ZipUtils.deCompressString(content, jsonIndex + 1, content.length - jsonIndex - 1);
			JSONObject a = new JSONObject(json);
			
			long id = a.getLong("id");
			String name = a.getString("name");
			String path = a.getString("path");
			int isSdCard = a.getInt("isSdCard");
			VideoInfo vi = new VideoInfo();
			vi.id = id;
			vi.name = name;
			vi.path = path;
			if (renameVideo(vi, isSdCard == 1)) {
				a.put("name", vi.name);
				a.put("path", vi.path);
				task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
				AndroidObject androidObject = new AndroidObject();
				androidObject.uuid = task.deviceId;
				androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
				androidObject.type = AndroidObject.kIAUObjectContentTypeString;
				androidObject.dataStr = a.toString();
				return sendQuickCommand(task, androidObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
		AndroidObject androidObject = new AndroidObject();
		androidObject.uuid = task.deviceId;
		androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
		androidObject.type = AndroidObject.kIAUObjectContentTypeString;
		return sendQuickCommand(task, androidObject);
	}

	/**
	 * Renames the file on disk, then updates TITLE, DISPLAY_NAME and DATA for the row with that
	 * id. It returns true only if both steps succeed, and on success the final name and path are
	 * written back into nvi. If the rename works but the update matches no row, the file keeps its
	 * new name and the method returns false.
	 */
	public boolean renameVideo(VideoInfo nvi, boolean isSdCard) {
		String[] whereArgs = {String.valueOf(nvi.id)};
		String fileName = nvi.name;
		String fpath = nvi.path;
		ContentResolver cr = context.getContentResolver();
		Uri uri = getVideoExternalUri();
		// only the file recorded under this id is renamed, and only within its folder
		Cursor record = cr.query(uri, new String[]{MediaStore.MediaColumns.DATA}, MediaStore.Images.Media._ID + "= ?", whereArgs, null);
		String recordPath = record != null && record.moveToFirst() ? record.getString(0) : null;
		if (record != null)
			record.close();
		// A name containing a separator is refused, so the new file stays in the same folder. A
		// path that differs from the stored DATA is refused too, including when no row exists,
		// since equals(null) is false.
		if (fileName.contains(File.separator) || !fpath.equals(recordPath))
			return false;
		// The extension keeps its dot. Example: path "/storage/emulated/0/Movies/clip.mp4" with
		// name "trip" gives dirPath ".../Movies/", extension ".mp4" and candidate
		// ".../Movies/trip.mp4". A path with no dot makes substring(-1) throw, and the caller
		// reports that as a failure.
		String extension = fpath.substring(fpath.lastIndexOf("."));
		String dirPath = fpath.substring(0, fpath.lastIndexOf("/") + 1);
		File file = new File(fpath);
		fpath = dirPath + fileName + extension;
		fpath = FileUtil.getIncrementFileName(fpath);
		
		if (file.exists()) {
			File newFile = new File(fpath);
			if (file.renameTo(newFile)) {
				ContentValues values = new ContentValues();
				// The name taken from the new file includes its extension, and that full name is
				// what goes into TITLE and DISPLAY_NAME.
				fileName = newFile.getName();
				values.put(MediaStore.MediaColumns.TITLE, fileName);
				values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.DATA, fpath);
				int ret = cr.update(uri, values, MediaStore.Images.Media._ID + "= ?", whereArgs);
				if (ret > 0) {
					Log.i("+++++++++++++", "Modify successful.");
					nvi.name = fileName;
					nvi.path = fpath;
					return true;
				} else {
					Log.i("------------", "Modify failed.");
				}
			} else {
				Log.i("----------", "Modify failed.");
			}
		} else {
			Log.i("---------", "Rename file failed.");
		}
		
		return false;
	}
	
	/**
	 * New-mode reply for a save. The info JSON goes in info, and the thumbnail bytes, possibly
	 * null with length 0, go as binary data. A null vi or a JSON failure sends a fail reply with
	 * no data. Unlike the list replies, id is sent as a string here.
	 */
	public boolean DoSaveVideoFinishNewMode(AndroidTask task, VideoInfo vi) {
		JSONObject jo = new JSONObject();
		if (vi != null) {
			try {
				jo.put("id", vi.id + "");
				jo.put("name", vi.name);
				jo.put("format", vi.format);
				jo.put("lastUpdateTime", vi.lastUpdateTime + "");
				jo.put("path", vi.path);
				jo.put("size", vi.size + "");
				jo.put("playTime", vi.playTimeStr + "");
				jo.put("isSdCard", (vi.isSdCard ? 1 : 0) + "");
				
				task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
				AndroidObject ao = new AndroidObject();
				ao.info = jo.toString();
				ao.uuid = task.deviceId;
				ao.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
				ao.type = AndroidObject.kIAUObjectContentTypeBinary;
				ao.data = vi.thumbnail;
				ao.data_length = (vi.thumbnail != null ? vi.thumbnail.length : 0);
				return sendQuickCommand(task, ao);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
		AndroidObject ao = new AndroidObject();
		ao.uuid = task.deviceId;
		ao.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
		ao.type = AndroidObject.kIAUObjectContentTypeString;
		return sendQuickCommand(task, ao);
	}

	/**
	 * Older-format save reply, tagged with step "2" and carrying thumbnailSize so the receiver can
	 * split the buffer. Example: 120 bytes of info and a 3000-byte thumbnail give a 3121-byte
	 * buffer with the thumbnail at offset 121. Failure sends just {"step":"2"} with fail status.
	 */
	public boolean DoSaveVideoFinish(AndroidTask task, VideoInfo vi) {
		JSONObject jo = new JSONObject();
		byte[] b = null;
		if (vi != null) {
			try {
				jo.put("id", vi.id);
				jo.put("name", vi.name);

				jo.put("format", vi.format);
				jo.put("lastUpdateTime", vi.lastUpdateTime + "");

				jo.put("path", vi.path);
				jo.put("size", vi.size + "");
				jo.put("playTime", vi.playTimeStr + "");
				jo.put("isSdCard", (vi.isSdCard ? 1 : 0) + "");
				jo.put("step", "2");
				int thumbnailLen = 0;
				if (vi.thumbnail != null) {
					thumbnailLen = vi.thumbnail.length;
					jo.put("thumbnailSize", thumbnailLen + "");
				} else {
					jo.put("thumbnailSize", "0");
				}

				// info JSON, a zero separator byte, then the thumbnail bytes
				byte[] iBytes = jo.toString().getBytes(StandardCharsets.UTF_8);
				b = new byte[iBytes.length + 1 + thumbnailLen];
				Arrays.fill(b, (byte) 0x00);
				System.arraycopy(iBytes, 0, b, 0, iBytes.length);

				if (vi.thumbnail != null) {
					System.arraycopy(vi.thumbnail, 0, b, iBytes.length + 1, thumbnailLen);
				}
				
				task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
				SendMessageByteArray(b, task);

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
		SendMessage("{\"step\":\"2\"}", task);
		return false;
	}

	/**
	 * The uuid JSON must carry uuid and a numeric code, and code 0 asks for a thumbnail in the
	 * reply. The decompressed body is taken as the file path to scan. It returns true once the
	 * scan is started, and the reply is sent later by whichever scan path finishes first.
	 */
	public boolean doSaveVideoNewMode(AndroidTask task,
			byte[] content, int verIndex) {
		int infoIndex = verIndex + 1;
		int jsonIndex = ByteUtils.searchByte(content, (byte) 0x00, infoIndex);
		try {
			String json = new String(content, infoIndex, jsonIndex - verIndex - 1, StandardCharsets.UTF_8);
			JSONObject uuidJson = new JSONObject(json);
			String deviceId = uuidJson.getString("uuid");
			long code = uuidJson.getLong("code");
			json = ZipUtils.deCompressString(content, jsonIndex + 1, content.length - jsonIndex - 1);
			task.deviceId = deviceId;
			storagePathIntoMediaStore(json, task, code == 0);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns the movies storage directory for this context from FileUtil, whatever path is
	 * passed.
	 */
	public String getFileStorageDir(String path) {
		return FileUtil.getFileStorageDir(FileUtil.DIRECTORY_MOVIES, context);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The added separator
	 * stops sibling folders from matching. With base "/a/Movies", "/a/Movies/x.mp4" passes, while
	 * "/a/Movies2/x.mp4" and "/a/Movies" itself do not. An IOException or a null input gives
	 * false.
	 */
	private boolean isInFileStorageDir(String fpath) {
		String base = getFileStorageDir(fpath);
		if (base == null || fpath == null) {
			return false;
		}
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(fpath).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
		
	/**
	 * Reads the current cursor row without moving it and never returns null. The duration column
	 * is in milliseconds and is divided by 1000 before formatting, so 125000 becomes 125 seconds.
	 * When a thumbnail is asked for, it is generated from the file path. If that yields no bitmap,
	 * thumbnail stays null.
	 */
	public VideoInfo queryNewVideo(Cursor cursor, boolean withThumbnail, boolean isSdCard) {
		VideoInfo vi = new VideoInfo();
		vi.id = CursorUtil.getLongValue(cursor, MediaStore.MediaColumns._ID).first;
		vi.name = CursorUtil.getStringValue(cursor, MediaStore.MediaColumns.TITLE).first;
		vi.displayName = CursorUtil.getStringValue(cursor, MediaStore.MediaColumns.DISPLAY_NAME).first;
		vi.playTime = CursorUtil.getLongValue(cursor, MediaStore.MediaColumns.DURATION).first;
		vi.playTimeStr = StringUtils.formatDuration(vi.playTime / 1000);
		vi.size = CursorUtil.getLongValue(cursor, MediaStore.MediaColumns.SIZE).first;
		vi.format = CursorUtil.getStringValue(cursor, MediaStore.MediaColumns.MIME_TYPE).first;
		long dateTaken = CursorUtil.queryMediaDateTimeMilliseconds(cursor);
		vi.lastUpdateTime = StringUtils.getDateFormatted(dateTaken);
		vi.path = CursorUtil.getStringValue(cursor, MediaStore.MediaColumns.DATA).first;
		vi.isSdCard = isSdCard;
		if (withThumbnail) {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(vi.path,
					MediaStore.Images.Thumbnails.MICRO_KIND);
			
			if (bitmap != null) {
				vi.thumbnail = BitmapUtil.convertBitmap2Bytes(bitmap);
			}
		}
		return vi;
	}

	/**
	 * Nothing is handled through this entry point, since all video commands arrive through
	 * RecvCommand.
	 */
	@Override
	public boolean DoCommand(AndroidTask task) {
		return false;
	}
	
	/**
	 * The scanner callback and a 3-second timer race to answer. The callback cancels the timer,
	 * and the timer starts the broadcast fallback in AddScanTask. Below API level 8 no scan is
	 * requested, so only the timer path runs. It always returns true because the reply is sent
	 * asynchronously.
	 */
	protected boolean scanPathIntoMediaStore(String fpath, AndroidTask task, boolean withThumbnail) {
		// fall back to the broadcast scan if the scanner does not answer in time
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
				@Override
				public void run() {
					Log.i("Timer: ", "....");
					timer.cancel(); // it fires once, then its thread ends
					AddScanTask(task, fpath);
				}
			}, 3 * 1000);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			MediaScannerConnection.scanFile(context,
					new String[] { fpath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String fpath, Uri uri) {
							timer.cancel();
							if (task.status == TaskStatus.kTaskStatusFinish.ordinal() || task.status == TaskStatus.kTaskStatusFail.ordinal())
								return; // the broadcast fallback has answered already
							// The status is set to finish before any reply, so a fallback timer
							// that checks later sees the task as answered.
							task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
							// A null uri means the scan produced no row. The pushed file is
							// deleted only when it lies inside this app's movies directory, and
							// then the fail reply is sent.
							if (uri == null) {
								if (isInFileStorageDir(fpath)) {
									File fp = new File(fpath);
									fp.delete();
								}
								DoSaveVideoFinishNewMode(task, null);
							} else {
								String urlString = uri.toString();
								// the scanner names the uri's volume (external_primary from Android 10 on)
								if (!urlString.startsWith(MediaStore.Video.Media.getContentUri(uri.getPathSegments().get(0)).toString())) {
									if (isInFileStorageDir(fpath)) {
										File fp = new File(fpath);
										fp.delete();
									}
									DoSaveVideoFinishNewMode(task, null);
								} else {
									Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
									VideoInfo vi = null;
									if (cursor != null && cursor.moveToNext()) {
										vi = queryNewVideo(cursor, withThumbnail, true);	
									}
									if (cursor != null) {
										cursor.close();
									}
									DoSaveVideoFinishNewMode(task, vi);
								}
							}
						}
					});
		}
		
		return true;
	}
	
	/**
	 * Hook that subclasses can override to store a pushed file differently. By default it just
	 * starts the scan.
	 */
	protected boolean storagePathIntoMediaStore(String fpath, AndroidTask task, boolean withThumbnail) {
		return scanPathIntoMediaStore(fpath, task, withThumbnail);
	}
	
	/**
	 * Fallback lookup: it finds the row whose DATA equals the path and replies in the older
	 * DoSaveVideoFinish format without a thumbnail. If no row is found, vi stays null, which
	 * yields the fail reply.
	 */
	public void DoTimerTask(AndroidTask task, String fpath) {
		Cursor cursor = this.context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Video.Media.DATA + " = ?", new String[] { fpath },
				null);
		VideoInfo vi = null;
		if (cursor != null && cursor.moveToNext()) {
			vi = queryNewVideo(cursor, false, true);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		DoSaveVideoFinish(task, vi);		
	}
	
	/**
	 * The receiver is registered before the broadcast is sent, so it matches this same scan
	 * request. When the broadcast arrives, it waits 2 seconds and rechecks the status. DoTimerTask
	 * runs only if neither the scanner callback nor another path has finished the task by then.
	 */
	public void AddScanTask(AndroidTask task, String fpath) {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		iFilter.addDataScheme("file");
		BroadcastReceiver receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {									
				ModuleVideoManager.this.context.unregisterReceiver(this); // one broadcast a save
				Log.i("task.status: ", ""+task.status);
				if (task.status == TaskStatus.kTaskStatusUnDo.ordinal() || 
					task.status == TaskStatus.kTaskStatusDoing.ordinal()) {
					Timer timer = new Timer();
					timer.schedule(new TimerTask(){
				  		@Override
				  		public void run() {
				  			Log.i("Timer: ", "....");
				  			timer.cancel();
				  			if (task.status == TaskStatus.kTaskStatusUnDo.ordinal() ||
				  				task.status == TaskStatus.kTaskStatusDoing.ordinal()) // the scanner may have answered meanwhile
				  				DoTimerTask(task, fpath);
				  		}
					}, 2 * 1000);
				}
			}						
		};				
		
		context.registerReceiver(receiver, iFilter);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(fpath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
	}
}
