package com.garviren.tencentav;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXVideoEditConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Process-wide singleton that holds docPath and turns SDK results into JS-facing maps and
 * _doc-relative image paths.
 */
public class RYVideoInfoReaderDataModel {

  public static RYVideoInfoReaderDataModel instance;

  private String docPath;

  /**
   * Lazy creation is not synchronized.
   */
  public static RYVideoInfoReaderDataModel getInstance(){
    if (instance == null) {
      instance = new RYVideoInfoReaderDataModel();
    }
    return instance;
  }

  public void setPath(String path){
    docPath = path;
    File f = new File(docPath);

    // mkdirs creates any missing parents, and its result is ignored.
    if(!f.exists()){
      f.mkdirs();
    }
  }


  /**
   * @description 小程序格式的视频信息
   */
  JSONObject jsVideoInfo(TXVideoEditConstants.TXVideoInfo videoInfo, String videoPath){

    String coverImage = "";
    String fileName = this.getFileName(videoPath);
    // Without a cover image, coverImage is the empty string rather than absent.
    if(videoInfo.coverImage != null){
      String path = "tencentVideoInfoReader/" + fileName + ".png";
      coverImage = this.jsImage(videoInfo.coverImage, path);
    }

    JSONObject jsVideoInfo = new JSONObject();
    jsVideoInfo.put("coverImage", coverImage);
    jsVideoInfo.put("duration", videoInfo.duration);
    jsVideoInfo.put("fileSize", videoInfo.fileSize);
    jsVideoInfo.put("fps", videoInfo.fps);
    jsVideoInfo.put("bitrate", videoInfo.bitrate);
    jsVideoInfo.put("audioSampleRate", videoInfo.audioSampleRate);
    jsVideoInfo.put("width", videoInfo.width);
    jsVideoInfo.put("height", videoInfo.height);

    return jsVideoInfo;
  }

  /**
   * Returns the text between the last '/' and the last '.', e.g. "/a/b/clip.mp4" gives "clip". It
   * returns null when either character is missing or the last '.' comes before the last '/', and
   * that null then appears as "null" in concatenated paths.
   */
  public String getFileName(String videoPath){

    int lastLine = videoPath.lastIndexOf("/");
    int lastPoint = videoPath.lastIndexOf(".");

    String fileName = null;

    if(lastLine != -1 && lastPoint > lastLine){
      fileName = videoPath.substring(lastLine + 1, lastPoint);
    }

    return fileName;
  }

  /**
   * @description 本地系统中的图片格式转为小程序格式
   */ 
  public String jsImage(Bitmap b, String path){
    // path is relative to docPath, e.g. docPath "/x/doc" with "tencentVideoInfoReader/clip.png"
    // gives "/x/doc/tencentVideoInfoReader/clip.png".
    String fullPath = docPath + "/" + path;

    File file = new File(fullPath);
    File parentFile = file.getParentFile();
    if(!parentFile.exists()){
      parentFile.mkdirs();
    }
    // An existing file is removed first, so each call fully replaces the image.
    if(file.exists()){
      file.delete();
    }

    try (FileOutputStream os = new FileOutputStream(file)) {
      // The format is chosen from the extension: "jpeg" and "jpg" give JPEG, any other PNG.
      String ext =  path.substring(path.lastIndexOf(".")+1);

      Bitmap.CompressFormat format = null;

      if(ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")){
        format = Bitmap.CompressFormat.JPEG;
      }else{
        format = Bitmap.CompressFormat.PNG;
      }

      // Quality 100 matters only for JPEG, because PNG compression is lossless.
      b.compress(format,100, os);
      os.flush();

      // The return value is the uni-app "_doc/" virtual path, not the absolute path written above.
      // On an IOException the caller gets "".
      return "_doc/" + path;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return "";
  }

}
