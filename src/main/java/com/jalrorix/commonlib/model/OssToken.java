/*
 * Holds temporary upload credentials together with the bucket, object key and endpoint, and the
 * local file to send. clone gives a field-by-field copy, so a copy can take a different file or
 * key without changing the original. toString joins the fields into one line of text.
 */
package com.jalrorix.commonlib.model;

import java.io.File;

public class OssToken implements Cloneable {
    /**
     * 错误代码
     */
    public int errcode;
    /**
     * 错误描述
     */
    public String description;
    /**
     * 	密钥
     */
    public String AccessKeySecret;
    /**
     * 	oss——token用于校验
     */
    public String SecurityToken;
    public String Expiration;
    public String AccessKeyId;
    /**
     * 获取云储存bucketName
     */
    public String bucketName;
    /**
     * 获取ossObject的objectKey
     */
    public String objectKey;
    /**
     * 获取ossObject的endpoint
     */
    public String endpoint;

    /**
     * 即将要被上传到oss的文件
     */
    public File uploadFile;
    public String oms_cid;

    /**
     * Object.clone copies each field, so both copies share the same String and File instances,
     * while reassigning a field on one leaves the other untouched. Implementing Cloneable is what
     * lets super.clone succeed here, but callers must still handle the checked exception it
     * declares.
     */
    @Override
    public OssToken clone() throws CloneNotSupportedException {
        return (OssToken) super.clone();
    }

    /**
     * String fields are wrapped in single quotes, so a null shows as 'null' and an empty string as
     * ''; uploadFile prints through File.toString, which gives its path.
     */
    @Override
    public String toString() {
        return "OssToken{" +
                "errcode=" + errcode +
                ", description='" + description + '\'' +
                ", AccessKeySecret='" + AccessKeySecret + '\'' +
                ", SecurityToken='" + SecurityToken + '\'' +
                ", Expiration='" + Expiration + '\'' +
                ", AccessKeyId='" + AccessKeyId + '\'' +
                ", bucketName='" + bucketName + '\'' +
                ", objectKey='" + objectKey + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", uploadFile=" + uploadFile +
                '}';
    }
}
