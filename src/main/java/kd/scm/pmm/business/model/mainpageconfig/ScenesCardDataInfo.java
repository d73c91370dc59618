/*
 * Serializable holder for one scene in a scene-purchase card: a component name, display title,
 * image path, scene id, an id of its own and a data map.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.util.Map;

/**
 * 场景采购卡片中的一个场景
 */
public class ScenesCardDataInfo implements Serializable {
    private String component;
    private String title;
    private String imgpath;
    private String sceneId;
    private String id;
    /**
     * A raw Map with no key or value types, so any entries can be stored and readers must cast
     * what they take out. It is held by reference, not copied.
     */
    private Map data;

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgpath() {
        return imgpath;
    }

    public void setImgpath(String imgpath) {
        this.imgpath = imgpath;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }
}
