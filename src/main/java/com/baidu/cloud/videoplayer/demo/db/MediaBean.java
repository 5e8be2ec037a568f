/*
 * Holds one playback history row. The string constants are the table's column names, shared by the
 * provider queries and DBManager.
 */
package com.baidu.cloud.videoplayer.demo.db;

import java.io.Serializable;

/**
 * 数据库数据实体类
 */
public class MediaBean implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String BEAN_ID = "id";

    public static final String BEAN_PATH = "path";
    public static final String BEAN_POSITION = "position";
    public static final String BEAN_DURATION = "duration";

    public long id;

    public String path;
    /**
     * A value of -1 marks a position or duration that has not been set yet.
     */
    public int position = -1;
    public int duration = -1;

}
