/*
 * Maps one cached web response to the xUtils table webcache: the request url is the primary key,
 * and the returned content and the time it was refreshed are stored as columns.
 */
package com.evdatra.centaurus.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.evdatra.centaurus.util.TextUtility;

import java.util.Date;

/**
 * 本地存储WEBJSON数据模型
 * 
 *
 */
@Table(name = "webcache")
public class WebCacheModel {

    @Id
    String url; // 请求链接
    @Column(column = "content")
    String content; //返回内容
    @Column(column = "reflashTime")
    Date reflashTime; // 刷新时间

    /**
     * @return url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url 要设置的 url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param content 要设置的 content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return reflashTime
     */
    public Date getReflashTime() {
        return reflashTime;
    }

    /**
     * @param reflashTime 要设置的 reflashTime
     */
    public void setReflashTime(Date reflashTime) {
        this.reflashTime = reflashTime;
    }

    /**
     * 重写toString方法
     */
    @Override
    public String toString() {
        StringBuffer sbf = new StringBuffer();
        sbf.append("url=").append(url);
        sbf.append(", ").append("string=").append(content);
        // The content appears under the label string=, and reflashTime is formatted by
        // TextUtility.dateToStrYMDHMS only when set; a null time leaves that part out, giving for
        // example url=a, string=b.
        if (reflashTime != null)
            sbf.append(", ").append("reflashTime=").append(TextUtility.dateToStrYMDHMS(reflashTime));
        return sbf.toString();
    }

}
