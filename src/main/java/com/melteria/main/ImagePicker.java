/*
 * Lets the user pick an image from the device gallery, shrinks it to a JPEG of about 50 KB or less
 * (or down to a quality floor), writes it to a path the caller chose, and then tells Lua.
 * openPhoto stores the target path in the static imagePath and starts the picker. The activity
 * later forwards its result to onActivityResult, which reads that same path. init must run first,
 * because both methods use the static activity reference it sets.
 */
package com.melteria.main;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片选择器
 */
public class ImagePicker {
    /**
     * Request code for the gallery intent. onActivityResult ignores every other code, so this
     * value must differ from the other requests the activity starts.
     */
    private static final int REQUEST_CODE = 16;
    public final String TAG = "ImagePicker";
    private static MainActivity context = null;
    public static String imagePath = "";

    public void init(MainActivity pContext) {
        context = pContext;
    }

    public void openPhoto(String pPath) {
        // Kept in a static field because the result arrives in a later callback. A second
        // openPhoto before the first result comes back overwrites it, and the picked image is then
        // written to the newer path.
        imagePath = pPath;
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                if (data == null) {
                    return;
                }
                try {
                    // 使用content的接口
                    ContentResolver cr = context.getContentResolver();
                    // Decodes the full image. Any failure here, or a null bitmap reaching
                    // compress, lands in the outer catch, and Lua is not notified.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, data.getData());

                    // 压缩质量
                    int quality = 100;
                    // 压缩后大小
                    int max = 50 * 1024;

                    // 3.1 将bitmap中的数据保存到ByteArrayOutputSteam中
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                    // 3.2 不断地循环，判断如果当前的byte[]值大于想要得到的大小，就继续压缩
                    while (baos.toByteArray().length > max) {
                        //1. 压缩一下
                        quality = quality - 5;
                        //2. 将baos清空掉
                        baos.reset();
                        //3. 将压缩后的图片在放到baos中
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                        if (quality <= 5)//不能超过这个值 防止死循环
                        {
                            break;
                        }
                    }
                    // 4.将图片按最终的压缩质量保存成文件
                    File file = new File(imagePath);
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // The file is encoded again at the chosen quality. The bytes in baos are
                        // only used to pick that quality. Lua is notified only once the file is
                        // written; compress answers false when the stream fails.
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
                            fos.flush();
                            MainActivity.notifyLuaHandler("notify_photo_handler", imagePath);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                //Do nothing
        }
    }

}
