/*
 * Implements a chooseImage call for a mini program host: it reads count, sizeType and sourceType
 * from JSON, then either shows a camera/album dialog or goes straight to the camera or the
 * document picker. A missing permission is requested first, and onRequestPermissionsResult resumes
 * the same source once it is granted. The host activity must forward onActivityResult and
 * onRequestPermissionsResult here, because those calls pick up the options and camera file kept in
 * the pending fields. Picked or captured images are copied into a per-appId cache folder,
 * optionally downscaled to JPEG, and reported through the callback as errMsg plus tempFilePaths
 * and tempFiles, with clearPendingState ending each flow.
 */
package com.galrezo.miniprogram

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

/**
 * 媒体API处理器
 * 实现 chooseImage API 支持相机拍摄和相册选择
 */
class MediaAPIHandler(
    private val activity: MiniProgramActivity,
    private val appId: String
) {
    /**
     * chooseImage 选项
     */
    data class ChooseImageOptions(
        val count: Int = DEFAULT_COUNT,
        val sizeType: List<String> = listOf("original", "compressed"),
        val sourceType: List<String> = listOf("album", "camera"),
        val callback: (JSONObject) -> Unit
    )

    /**
     * Callback of the call in progress; it is set together with pendingOptions and cleared with
     * it.
     */
    private var pendingCallback: ((JSONObject) -> Unit)? = null
    /**
     * Options of the call in progress; the result and permission handlers return at once while
     * this is null, so a flow must set it before launching anything and clear it after reporting.
     */
    private var pendingOptions: ChooseImageOptions? = null
    /**
     * Content URI handed to the camera app as its output target; the matching File in
     * cameraPhotoFile is what handleCameraResult reads later.
     */
    private var cameraPhotoUri: Uri? = null
    /**
     * Local file behind cameraPhotoUri; the camera writes the photo here, and whether it exists
     * after RESULT_OK decides success or failure.
     */
    private var cameraPhotoFile: File? = null

    companion object {
        private const val TAG = "MediaAPIHandler"
        /**
         * The activity passes these codes back, and onActivityResult and
         * onRequestPermissionsResult match on them, so they must not clash with codes the activity
         * uses for other requests.
         */
        const val REQUEST_CAMERA = 1001
        const val REQUEST_GALLERY = 1002
        const val REQUEST_CAMERA_PERMISSION = 2001
        const val REQUEST_STORAGE_PERMISSION = 2002
        /**
         * Used by compressImage: an image wider or taller than this is decoded with a sample size
         * derived from this value.
         */
        private const val MAX_COMPRESSED_SIZE = 1024  // 压缩后最大边长(像素)
        private const val DEFAULT_QUALITY = 80       // JPEG 压缩质量 0-100
        private const val DEFAULT_COUNT = 9          // 默认选择数量
    }

    /**
     * 处理 chooseImage API 调用
     *
     * @param params API 参数
     * @param callback 回调函数
     */
    fun chooseImage(params: JSONObject?, callback: (JSONObject) -> Unit) {
        try {
            // optInt falls back to DEFAULT_COUNT for a missing key, and a null params gives the
            // same default.
            val count = params?.optInt("count", DEFAULT_COUNT) ?: DEFAULT_COUNT
            val sourceTypeArray = params?.optJSONArray("sourceType")
            val sizeTypeArray = params?.optJSONArray("sizeType")

            // An empty array counts as absent and gets the default, so [] for sizeType behaves
            // like both types.
            val sizeTypeList = if (sizeTypeArray != null && sizeTypeArray.length() > 0) {
                (0 until sizeTypeArray.length()).map { sizeTypeArray.optString(it) }
            } else {
                listOf("original", "compressed")
            }

            // Same defaulting for sourceType; an empty array means both sources, while a non-empty
            // array naming neither fails below.
            val sourceTypeList = if (sourceTypeArray != null && sourceTypeArray.length() > 0) {
                (0 until sourceTypeArray.length()).map { sourceTypeArray.optString(it) }
            } else {
                listOf("album", "camera")
            }

            // 校验参数
            val validatedCount = count.coerceIn(1, 9)

            // The count is clamped to 1..9 first, e.g. 0 becomes 1 and 20 becomes 9; this value
            // later limits how many gallery items are kept.
            val options = ChooseImageOptions(
                count = validatedCount,
                sizeType = sizeTypeList,
                sourceType = sourceTypeList,
                callback = callback
            )

            // Stored before any intent or permission request starts, because the result handlers
            // read the options from here rather than from this call.
            pendingOptions = options
            pendingCallback = callback

            val hasCameraSource = sourceTypeList.contains("camera")
            val hasAlbumSource = sourceTypeList.contains("album")

            // Both sources lead to the dialog, a single source opens directly, and anything else
            // fails at once without launching anything.
            if (hasCameraSource && hasAlbumSource) {
                showSourceChooser(options)
            } else if (hasCameraSource) {
                openCamera(options)
            } else if (hasAlbumSource) {
                openGallery(options)
            } else {
                callback(JSONObject().apply {
                    put("errMsg", "chooseImage:fail invalid sourceType")
                })
            }
        } catch (e: Exception) {
            // Any exception while parsing or launching is reported through the same callback as a
            // fail errMsg.
            Log.e(TAG, "chooseImage failed: ${e.message}")
            callback(JSONObject().apply {
                put("errMsg", "chooseImage:fail ${e.message}")
            })
        }
    }

    /**
     * 显示来源选择对话框（相机或相册）
     */
    private fun showSourceChooser(options: ChooseImageOptions) {
        // The dialog has to be created on the UI thread, and runOnUiThread lets this path be
        // reached from any thread.
        activity.runOnUiThread {
            val items = arrayOf("拍照", "从相册选择")
            AlertDialog.Builder(activity)
                .setTitle("选择图片")
                .setItems(items) { _, which ->
                    when (which) {
                        // Indexes 0 and 1 follow the order of items.
                        0 -> openCamera(options)
                        1 -> openGallery(options)
                    }
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                    // Closing the dialog with the negative button is reported as fail cancel.
                    options.callback(JSONObject().apply {
                        put("errMsg", "chooseImage:fail cancel")
                    })
                }
                .setOnCancelListener {
                    options.callback(JSONObject().apply {
                        put("errMsg", "chooseImage:fail cancel")
                    })
                }
                .show()
        }
    }

    /**
     * 打开相机拍摄
     */
    private fun openCamera(options: ChooseImageOptions) {
        // Without permission the flow stops here with no callback; onRequestPermissionsResult
        // later calls openCamera again with pendingOptions, or reports auth denied.
        if (!hasCameraPermission()) {
            requestCameraPermission()
            return
        }

        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The empty file is created first so the camera has a target path inside the per-appId
            // cache folder.
            val photoFile = createTempImageFile()
            cameraPhotoFile = photoFile

            // FileProvider turns the cache file into a content URI that another app can write to;
            // the authority string must match a provider configured for this package.
            cameraPhotoUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.miniprogram.fileprovider",
                photoFile
            )

            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
            // These flags let the camera app read and write the URI passed in EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // The result comes back through the activity to onActivityResult with REQUEST_CAMERA.
            activity.startActivityForResult(intent, REQUEST_CAMERA)
        } catch (e: Exception) {
            Log.e(TAG, "openCamera failed: ${e.message}")
            options.callback(JSONObject().apply {
                put("errMsg", "chooseImage:fail ${e.message}")
            })
        }
    }

    /**
     * 打开相册选择
     */
    private fun openGallery(options: ChooseImageOptions) {
        // Same pattern as the camera: request and return, and the permission callback re-enters
        // openGallery.
        if (!hasStoragePermission()) {
            requestStoragePermission()
            return
        }

        try {
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks for documents that can be opened as
            // streams, which copyUriToTempFile needs.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"

            // Multiple selection is only offered when more than one image is allowed; the picker
            // does not cap the number, so handleGalleryResult trims the result.
            if (options.count > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

            activity.startActivityForResult(
                Intent.createChooser(intent, "选择图片"),
                REQUEST_GALLERY
            )
        } catch (e: Exception) {
            Log.e(TAG, "openGallery failed: ${e.message}")
            options.callback(JSONObject().apply {
                put("errMsg", "chooseImage:fail ${e.message}")
            })
        }
    }

    /**
     * 处理 Activity 结果
     *
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回的 Intent
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns without action when no call is pending, and request codes other than the two
        // below are ignored.
        val options = pendingOptions ?: return

        when (requestCode) {
            REQUEST_CAMERA -> handleCameraResult(resultCode, options)
            REQUEST_GALLERY -> handleGalleryResult(resultCode, data, options)
        }
    }

    /**
     * 处理相机拍摄结果
     */
    private fun handleCameraResult(resultCode: Int, options: ChooseImageOptions) {
        // Any result other than RESULT_OK, including the user backing out, is reported as cancel.
        if (resultCode != Activity.RESULT_OK) {
            options.callback(JSONObject().apply {
                put("errMsg", "chooseImage:fail cancel")
            })
            clearPendingState()
            return
        }

        try {
            val photoFile = cameraPhotoFile
            // A missing photo file gets its own failure message.
            if (photoFile == null || !photoFile.exists()) {
                options.callback(JSONObject().apply {
                    put("errMsg", "chooseImage:fail photo file not found")
                })
                clearPendingState()
                return
            }

            // 处理图片（压缩或返回原图）
            val processedFile = processImage(photoFile, options.sizeType)

            // Only one photo is captured, so both arrays hold a single entry; processImage may
            // have replaced the camera file with a compressed copy, so the path comes from
            // processedFile.
            val tempFilePaths = JSONArray().apply {
                put(processedFile.absolutePath)
            }

            val tempFiles = JSONArray().apply {
                put(JSONObject().apply {
                    put("path", processedFile.absolutePath)
                    // length() is the byte size of the file as written.
                    put("size", processedFile.length())
                })
            }

            options.callback(JSONObject().apply {
                put("errMsg", "chooseImage:ok")
                put("tempFilePaths", tempFilePaths)
                put("tempFiles", tempFiles)
            })
        } catch (e: Exception) {
            Log.e(TAG, "handleCameraResult failed: ${e.message}")
            options.callback(JSONObject().apply {
                put("errMsg", "chooseImage:fail ${e.message}")
            })
        } finally {
            // finally clears state on every exit from the try, including after the error callback.
            clearPendingState()
        }
    }

    /**
     * 处理相册选择结果
     */
    private fun handleGalleryResult(resultCode: Int, data: Intent?, options: ChooseImageOptions) {
        // A null Intent is treated like a cancel.
        if (resultCode != Activity.RESULT_OK || data == null) {
            options.callback(JSONObject().apply {
                put("errMsg", "chooseImage:fail cancel")
            })
            clearPendingState()
            return
        }

        try {
            val uris = mutableListOf<Uri>()

            // 处理多选结果
            val clipData = data.clipData
            // clipData is filled when several items were picked, and only the first count of them
            // are read, e.g. 12 picked with count 3 keeps 3.
            if (clipData != null) {
                val selectedCount = minOf(clipData.itemCount, options.count)
                for (i in 0 until selectedCount) {
                    val uri = clipData.getItemAt(i).uri
                    uris.add(uri)
                }
            } else {
                // 处理单选结果
                val uri = data.data
                // A single pick arrives in data.data instead of clipData.
                if (uri != null) {
                    uris.add(uri)
                }
            }

            if (uris.isEmpty()) {
                options.callback(JSONObject().apply {
                    put("errMsg", "chooseImage:fail no image selected")
                })
                clearPendingState()
                return
            }

            val finalUris = uris.take(options.count)

            // 获取图片路径
            val tempFilePaths = JSONArray()
            val tempFiles = JSONArray()

            // Each URI is copied into the cache folder before processing; a URI that cannot be
            // read is skipped, so fewer paths than URIs may be returned.
            for (uri in finalUris) {
                val tempFile = copyUriToTempFile(uri)
                if (tempFile != null) {
                    val processedFile = processImage(tempFile, options.sizeType)
                    tempFilePaths.put(processedFile.absolutePath)
                    tempFiles.put(JSONObject().apply {
                        put("path", processedFile.absolutePath)
                        put("size", processedFile.length())
                    })
                }
            }

            // Only when every URI failed is the whole call reported as a failure.
            if (tempFilePaths.length() == 0) {
                options.callback(JSONObject().apply {
                    put("errMsg", "chooseImage:fail failed to process images")
                })
                clearPendingState()
                return
            }

            options.callback(JSONObject().apply {
                put("errMsg", "chooseImage:ok")
                put("tempFilePaths", tempFilePaths)
                put("tempFiles", tempFiles)
            })
        } catch (e: Exception) {
            Log.e(TAG, "handleGalleryResult failed: ${e.message}")
            options.callback(JSONObject().apply {
                put("errMsg", "chooseImage:fail ${e.message}")
            })
        } finally {
            clearPendingState()
        }
    }

    /**
     * 处理权限请求结果
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Ignored when no chooseImage call is pending.
        val options = pendingOptions ?: return

        when (requestCode) {
            REQUEST_CAMERA_PERMISSION -> {
                // Only the first grant result is checked because each request asks for one
                // permission; an empty array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera(options)
                } else {
                    options.callback(JSONObject().apply {
                        put("errMsg", "chooseImage:fail auth denied")
                    })
                    clearPendingState()
                }
            }
            REQUEST_STORAGE_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery(options)
                } else {
                    options.callback(JSONObject().apply {
                        put("errMsg", "chooseImage:fail auth denied")
                    })
                    clearPendingState()
                }
            }
        }
    }

    /**
     * 检查相机权限
     */
    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 检查存储权限
     */
    private fun hasStoragePermission(): Boolean {
        // From API 33 the check is skipped, and reading goes straight through the document picker.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 使用新的权限机制，通常不需要额外权限
            true
        } else {
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 请求相机权限
     */
    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CAMERA_PERMISSION
        )
    }

    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        // READ_MEDIA_IMAGES takes the place of READ_EXTERNAL_STORAGE from API 33.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        ActivityCompat.requestPermissions(
            activity,
            permissions,
            REQUEST_STORAGE_PERMISSION
        )
    }

    /**
     * 创建临时图片文件
     */
    private fun createTempImageFile(): File {
        // The timestamp has second resolution, and createTempFile appends its own random digits
        // before .jpg, so several files made in the same second still get distinct names.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "MINIPROGRAM_${appId}_${timestamp}"
        val storageDir = getTempDirectory()
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * 获取临时图片目录（小程序专用）
     */
    private fun getTempDirectory(): File {
        // Files are grouped per appId under the app cache directory, and mkdirs builds both levels
        // on first use.
        val tempDir = File(activity.cacheDir, "miniprogram_images/$appId")
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }
        return tempDir
    }

    /**
     * 将 URI 复制到临时文件
     */
    private fun copyUriToTempFile(uri: Uri): File? {
        return try {
            // A null stream from openInputStream makes this return null, which handleGalleryResult
            // treats as a skipped image.
            val inputStream: InputStream = activity.contentResolver.openInputStream(uri)
                ?: run {
                    Log.e(TAG, "Failed to open input stream for URI: $uri")
                    return null
                }

            inputStream.use {
                val tempFile = createTempImageFile()
                // use closes both streams, and copyTo streams the bytes without holding the whole
                // image in memory.
                FileOutputStream(tempFile).use { output ->
                    inputStream.copyTo(output)
                }
                tempFile
            }
        } catch (e: Exception) {
            Log.e(TAG, "copyUriToTempFile failed: ${e.message}")
            null
        }
    }

    /**
     * 处理图片（根据 sizeType 压缩或返回原图）
     *
     * @param sourceFile 源图片文件
     * @param sizeType 图片尺寸类型列表 ["original", "compressed"]
     * @return 处理后的图片文件
     */
    private fun processImage(sourceFile: File, sizeType: List<String>): File {
        // Examples: [original] returns the file untouched, [compressed] or the default [original,
        // compressed] compresses, and a list with neither value returns the file untouched.
        val hasOriginal = sizeType.contains("original")
        val hasCompressed = sizeType.contains("compressed")

        return when {
            // 只要原图
            hasOriginal && !hasCompressed -> sourceFile
            // 包含压缩图时压缩
            hasCompressed -> compressImage(sourceFile)
            // 其他情况返回原图
            else -> sourceFile
        }
    }

    /**
     * 压缩图片
     *
     * @param sourceFile 源图片文件
     * @return 压缩后的图片文件
     */
    private fun compressImage(sourceFile: File): File {
        return try {
            // 读取图片尺寸
            val options = BitmapFactory.Options().apply {
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(sourceFile.absolutePath, options)

            val originalWidth = options.outWidth
            val originalHeight = options.outHeight

            // 计算缩放比例
            val scale = if (originalWidth > MAX_COMPRESSED_SIZE || originalHeight > MAX_COMPRESSED_SIZE) {
                // The larger of the two ratios is rounded up to a power of two, as the decoder rounds
                // any other sample size down, e.g. 4000x3000 gives 3.90625 and 2.93, so the sample
                // size is 4.
                val widthScale = originalWidth.toFloat() / MAX_COMPRESSED_SIZE
                val heightScale = originalHeight.toFloat() / MAX_COMPRESSED_SIZE
                Integer.highestOneBit(ceil(maxOf(widthScale, heightScale)).toInt() - 1) shl 1
            } else {
                1
            }

            // 解码图片
            options.apply {
                // The same Options object is reused for the real decode, now with the computed
                // sample size.
                inJustDecodeBounds = false
                inSampleSize = scale
            }

            // If the file cannot be decoded as an image, the source file is returned unchanged.
            val bitmap = BitmapFactory.decodeFile(sourceFile.absolutePath, options)
                ?: run {
                    Log.e(TAG, "Failed to decode bitmap")
                    return sourceFile
                }

            // 创建压缩后的文件
            val compressedFile = createTempImageFile()
            // The output is JPEG at DEFAULT_QUALITY whatever the source format was.
            FileOutputStream(compressedFile).use { out ->
                // 压缩为 JPEG，质量 80%
                bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_QUALITY, out)
            }

            bitmap.recycle()

            // 删除原文件（路径不同时）
            if (sourceFile.absolutePath != compressedFile.absolutePath) {
                // createTempFile makes a new file, so the paths differ and the source, whether the
                // camera file or a gallery copy, is deleted, leaving only the compressed file.
                sourceFile.delete()
            }

            compressedFile
        } catch (e: Exception) {
            // Any exception keeps the source file and returns it, so the caller still receives a
            // path.
            Log.e(TAG, "compressImage failed: ${e.message}")
            // 压缩失败返回原图
            sourceFile
        }
    }

    /**
     * 清除待处理状态
     */
    private fun clearPendingState() {
        // Dropping pendingOptions makes later activity or permission results return early until
        // the next chooseImage call.
        pendingCallback = null
        pendingOptions = null
        cameraPhotoUri = null
        cameraPhotoFile = null
    }

    /**
     * 处理其他媒体相关 API
     *
     * @param method API 方法名
     * @param params 参数
     * @param callback 回调
     */
    fun handleAPI(method: String, params: JSONObject?, callback: (JSONObject) -> Unit) {
        // Only chooseImage is routed; any other method name gets a not implemented fail errMsg
        // built from that name.
        when (method) {
            "chooseImage" -> chooseImage(params, callback)
            else -> {
                callback(JSONObject().apply {
                    put("errMsg", "$method:fail not implemented")
                })
            }
        }
    }
}
