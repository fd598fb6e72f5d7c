/*
 * Holds one smart scene with its conditions (froms) and actions (tos), plus integer switches for
 * enable, status and condition type. The name, the three switches and the sceneFroms and sceneTos
 * lists can be changed through setters. The ids, info, file id and the two VOS lists can only be
 * read.
 */
package com.ixritec.scene.bean;

import java.util.List;

/**
 * A smart scene: its conditions (froms) and actions (tos).
 */
public class SmartScene {

    private int id;

    private String rid;

    private String name;

    private String info;

    private String fileId;

    private int enable;

    private int status;

    private int conditionType;

    private List<SmartSceneCondition> sceneFroms;

    private List<SmartSceneAction> sceneTos;

    /**
     * A second condition list and action list with the same element types, kept apart from
     * sceneFroms and sceneTos; setting those leaves these unchanged.
     */
    private List<SmartSceneCondition> sceneFromVOS;

    private List<SmartSceneAction> sceneToVOS;

    public int getId() {
        return id;
    }

    public String getRid() {
        return rid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public String getFileId() {
        return fileId;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getConditionType() {
        return conditionType;
    }

    public void setConditionType(int conditionType) {
        this.conditionType = conditionType;
    }

    public List<SmartSceneCondition> getSceneFroms() {
        return sceneFroms;
    }

    public void setSceneFroms(List<SmartSceneCondition> sceneFroms) {
        // Stores the given list itself, so later changes the caller makes to that list show
        // through getSceneFroms.
        this.sceneFroms = sceneFroms;
    }

    public List<SmartSceneAction> getSceneTos() {
        return sceneTos;
    }

    public void setSceneTos(List<SmartSceneAction> sceneTos) {
        this.sceneTos = sceneTos;
    }

    public List<SmartSceneCondition> getSceneFromVOS() {
        return sceneFromVOS;
    }

    public List<SmartSceneAction> getSceneToVOS() {
        return sceneToVOS;
    }
}
