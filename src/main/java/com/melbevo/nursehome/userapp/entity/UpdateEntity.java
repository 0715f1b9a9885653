/*
 * Describes an available app update, with its app identifier, description, forced flag, download
 * address, version text and uploader, and builds one from a key-value map. getUpdateEntityFormMap
 * returns null for a null map and otherwise copies each present key, leaving absent fields null or
 * false.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * 更新实体类
 */
public class UpdateEntity implements Serializable
{
    private static final long serialVersionUID = 1L;
    //应用标识
    private String app;
    //描述
    private String des;
    //是否强制更新
    private boolean forceUpdate;
    //应用地址
    private String url;
    //版本号
    private String version;
    //上传者
    private String uploader;
    public String getApp()
    {
        return app;
    }
    public void setApp(String app)
    {
        this.app = app;
    }
    public String getDes()
    {
        return des;
    }
    public void setDes(String des)
    {
        this.des = des;
    }
    /**
     * Returns false unless set, including when the map has no forceUpdate entry.
     */
    public boolean isForceUpdate()
    {
        return forceUpdate;
    }
    public void setForceUpdate(boolean forceUpdate)
    {
        this.forceUpdate = forceUpdate;
    }
    public String getUrl()
    {
        return url;
    }
    public void setUrl(String url)
    {
        this.url = url;
    }
    public String getVersion()
    {
        return version;
    }
    public void setVersion(String version)
    {
        this.version = version;
    }
    public String getUploader()
    {
        return uploader;
    }
    public void setUploader(String uploader)
    {
        this.uploader = uploader;
    }


    /**
     * The text fields are read through toString, so any value type is accepted for them.
     */
    public static UpdateEntity getUpdateEntityFormMap(Map<String,Object> datas){
        if (datas == null)
            return null;
        UpdateEntity upEntity = new UpdateEntity();
        Object obj = datas.get("app");
        if (obj != null){
            upEntity.setApp(obj.toString());
        }
        obj = datas.get("des");
        if (obj != null){
            upEntity.setDes(obj.toString());
        }
        obj = datas.get("forceUpdate");
        if (obj != null){
            // forceUpdate must already be a Boolean object; a string such as "true" or a number
            // here throws ClassCastException, unlike the text fields.
            upEntity.setForceUpdate((Boolean)obj);
        }
        obj = datas.get("url");
        if (obj != null){
            upEntity.setUrl(obj.toString());
        }
        obj = datas.get("version");
        if (obj != null){
            upEntity.setVersion(obj.toString());
        }
        obj = datas.get("uploader");
        if (obj != null){
            upEntity.setUploader(obj.toString());
        }
        return upEntity;
    }
}
