package com.melberen.network.util

import android.app.Application
import java.io.File
import java.io.IOException

/**
 * Ensures the path exists: a file when the name has an extension, a directory otherwise.
 * IOExceptions are swallowed, so this is returned even if creation failed.
 */
fun File.ensureFile(isRefresh: Boolean): File {
    if (exists()){
        if (isRefresh){
            deleteRecursively()
            return ensureFile(false)
        }
        if (isFile){
            try{
                createNewFile()
            }catch (e : IOException){
                // ignored
            }
        }
    }else{
        when{
            isDirectory -> mkdirs()
            // no extension in the name: treat it as a directory
            name.lastIndexOf(".") == -1 -> mkdirs()
            else -> {
                // Missing parents are created first because createNewFile does not create them.
                parentFile?.takeIf { !it.exists() }?.apply { mkdirs() }
                try {
                    createNewFile()
                }catch (e : IOException){
                    // ignored
                }
            }
        }
    }
    return this
}

fun File.deleteRecursively(){
    if (!exists()) return
    if (isDirectory){
        // Children are removed first because File.delete cannot remove a non-empty directory.
        listFiles()?.forEach { it.deleteRecursively(); it.delete() }
    }
    delete()
}

fun getNetworkDir(context: Application): String{
    // Uses internal storage when the external files directory is null.
    return File((context.getExternalFilesDir("")?.absolutePath ?: context.filesDir.absolutePath) + File.separator + "network").ensureFile(false).absolutePath
}

/**
 * The disk cache's own folder under the network folder, so a corrupt-journal wipe leaves the
 * network folder's other files alone.
 */
fun getCacheDir(context: Application): String {
    return File(getNetworkDir(context) + File.separator + "cache").ensureFile(false).absolutePath
}
