/*
 * Compresses images with Luban into an image_compress folder under the app cache and hands results
 * back to Flutter from background threads through the main-thread handler. compress does one pass
 * on one file, and compressWithMaxSize repeats passes on its own output until the file fits a size
 * cap. compressImage handles one map-described file on a one-off pool. compressImages splits a
 * list into up to nine groups, compresses each group on its own pool thread, sends non-image items
 * to VideoCompressUtil, and then joins the results in input order. Each result item is a copy of
 * the caller's map with a targetPath entry added.
 */
package com.priderex.flutter_assets_plugin.image_compress

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.priderex.flutter_assets_plugin.video_compress.VideoCompressUtil

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.concurrent.thread

import top.zibin.luban.Luban

object ImageCompressUtil {
    // Flutter takes channel results only on the main thread.
    private val sMainHandler = Handler(Looper.getMainLooper())

    /**
     * Creates cacheDir/image_compress if needed, runs Luban synchronously on the calling thread,
     * and takes the first file of the returned list because only one path was loaded.
     */
    internal fun compress(context: Context, path: String, ignoreCompressSize: Int): File {
        val compressDir = File(context.cacheDir, "image_compress")
        if (!compressDir.exists()) {
            compressDir.mkdirs()
        }
        return Luban.with(context).load(path).ignoreBy(ignoreCompressSize).setTargetDir(compressDir.absolutePath).get()[0]
    }

    private fun compressFiles(context: Context, paths: List<String>, ignoreCompressSize: Int = 1024): List<File> {
        val compressDir = File(context.cacheDir, "image_compress")
        if (!compressDir.exists()) {
            compressDir.mkdirs()
        }
        return Luban.with(context).load(paths).ignoreBy(ignoreCompressSize).setTargetDir(compressDir.absolutePath).get()
    }

    /**
     * maxSize is in megabytes, compared against file.length() in bytes: maxSize 2 gives a cap of 2
     * * 1024 * 1024 = 2,097,152 bytes. After the first pass, up to 5 more passes run while the
     * file is over the cap, and a maxSize of 0 or less skips the loop. Any exception falls back to
     * the original file at path, so callers always get a File.
     */
    internal fun compressWithMaxSize(context: Context, path: String,maxSize: Int, ignoreCompressSize: Int): File {
        var file:File
        try {
            file = compress(context, path, ignoreCompressSize)
            if (maxSize > 0) {
                var i = 5 // 限制压缩次数
                // 循环压缩
                while (file.length() > maxSize * 1024 * 1024 && i > 0) {
                    // Each pass compresses the previous output, not the original.
                    file = compress(context, file.absolutePath, ignoreCompressSize)
                    i-- // 每循环一次,次数减1
                }
            }
        } catch (e: Exception) {
            Log.e("ImageCompressUtil", "压缩报错:$e ")
            return File(path)
        }
        return file
    }



    fun compressImage(context: Context, call: MethodCall, methodResult: MethodChannel.Result) {
        // path is the caller's map, and key names its entry holding the source path; the whole map
        // is echoed back with targetPath added.
        val path = call.argument<Map<String, Any>>("path") ?: return
        val key = call.argument<String>("key") ?: return
        val compressMaxSize = call.argument<Int>("compressMaxSize") ?: return
        val ignoreCompressSize = call.argument<Int>("ignoreCompressSize") ?: 1024
        val threadPoolExecutor: ExecutorService = Executors.newFixedThreadPool(9)
        threadPoolExecutor.execute {
            // Runs off the platform thread because Luban compression blocks.
            val file = compressWithMaxSize(context,path[key] as String, compressMaxSize, ignoreCompressSize)
            val pathCopy = path.toMutableMap()
            pathCopy["targetPath"] = file.absolutePath
            sMainHandler.post { methodResult.success(pathCopy) }
        }
        // The task still runs; the pool's thread ends after it.
        threadPoolExecutor.shutdown()
    }

    fun compressImages(context: Context, call: MethodCall, methodResult: MethodChannel.Result) {
        val paths = call.argument<List<Map<String, Any>>>("paths") ?: return
        val key = call.argument<String>("key") ?: return
        val compressMaxSize = call.argument<Int>("compressMaxSize") ?: return
        val ignoreCompressSize = call.argument<Int>("ignoreCompressSize") ?: 1024
        // The list is split into at most 9 contiguous groups, and the first groupRemainder groups
        // take one extra item. For 20 paths: groupSize 2, remainder 2, so the sizes are
        // 3,3,2,2,2,2,2,2,2. For 5 paths there are 5 groups of 1. An empty list gives no groups.
        val groupList = mutableListOf<List<Map<String, Any>>>()
        val total = paths.size
        val groupSize = total / 9
        val groupRemainder = total % 9
        // When total is under 9, groupSize is 0 and total % 9 equals total, so each path gets its
        // own group.
        val threadCount = if (groupSize != 0) 9 else total % 9
        var startIndex = 0
        var endIndex = 0
        for (i in 0 until threadCount) {
            endIndex += if (i < groupRemainder) (groupSize+1) else groupSize
            groupList.add(paths.subList(startIndex, endIndex))
            startIndex = endIndex
        }
        // A plain thread hosts the join so that latch.await and Future.get block it instead of the
        // thread that called onMethodCall.
        thread {
            val resultMap = mutableMapOf<Int, Future<MutableList<Map<String, Any>>>>()
            val latch = CountDownLatch(groupList.size)
            // maxOf keeps the pool size at least 1, because newFixedThreadPool rejects 0, which an
            // empty paths list would otherwise give.
            val threadPoolExecutor: ExecutorService = Executors.newFixedThreadPool(maxOf(groupList.size, 1))

            for ( index in 0 until groupList.size) {
                val groupItems = groupList[index]
                val future = threadPoolExecutor.submit(Callable<MutableList<Map<String, Any>>> {
                    val outPaths = mutableListOf<Map<String, Any>>()
                    for (item in groupItems) {
                        val path = item[key] as String
                        try {
                            // typeInt 1 marks an image; any other value goes to video compression,
                            // which returns a path string directly.
                            val typeInt = item["typeInt"] as Int
                            val targetPath =
                                if (typeInt == 1) {
                                    if (compressMaxSize > 0) {
                                        compressWithMaxSize(context, path, compressMaxSize, ignoreCompressSize)
                                    } else {
                                        compress(context, path, ignoreCompressSize)
                                    }.absolutePath
                                } else {
                                    VideoCompressUtil.compressVideoSync(path, context)
                                }
                            val pathCopy = item.toMutableMap()
                            pathCopy["targetPath"] = targetPath
                            outPaths.add(pathCopy)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            val pathCopy = item.toMutableMap()
                            pathCopy["targetPath"] = path
                            outPaths.add(pathCopy)
                        }
                    }
                    // Counted down once per finished group, so the await below returns only after
                    // every group is done.
                    latch.countDown()
                    outPaths
                })
                resultMap[index] = future
            }
            threadPoolExecutor.shutdown()
            latch.await()
            val outList = mutableListOf<Map<String, Any>>()
            // mutableMapOf keeps insertion order, so groups are joined by index and the output
            // order matches the input; get() waits for any task that has counted down but not yet
            // returned its list.
            for ((_, value) in resultMap) {
                outList.addAll(value.get())
            }
            // An empty input list posts an empty list.
            sMainHandler.post { methodResult.success(outList) }
        }


    }
}
