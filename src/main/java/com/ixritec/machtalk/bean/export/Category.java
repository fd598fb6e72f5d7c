/*
 * Tree node for a product catalogue: each node holds display fields and model ids, an optional
 * list of children and a transient parent link. addChild creates the list on first use, and both
 * lookups search depth-first below a given root, checking each child before its subtree, and
 * return the first match or null.
 */
package com.ixritec.machtalk.bean.export;

import java.util.ArrayList;

/**
 * A node of the product catalog: a group of products or one device model.
 */
public class Category {

    private String name;

    private String icon;

    private String desc;

    private String type;

    private String firm;

    private String product;

    private String model;

    private String modelId;

    /**
     * Transient, so serialisers that honour the keyword skip this back-link, which would otherwise
     * make the tree cyclic.
     */
    private transient Category parent;

    private ArrayList<Category> children;

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    /**
     * addChild does not set the child's parent; setParent has to be called separately.
     */
    public void addChild(Category child) {
        if (children == null) {
            // Created lazily, so a leaf may have null children; hasChildren covers both null and
            // empty.
            children = new ArrayList<Category>();
        }
        children.add(child);
    }

    /**
     * 在 root 之下查找 modelId 为 code 的节点(深度优先)
     */
    public Category getChildByCode(String code, Category root) {
        if (code == null || root == null || root.children == null) {
            return null;
        }
        for (Category c : root.children) {
            // A match deep inside an earlier sibling's subtree wins over a later sibling that
            // matches directly.
            if (code.equals(c.modelId)) {
                return c;
            }
            Category found = getChildByCode(code, c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 在 root 之下查找 model 为 model 的节点(深度优先)
     */
    public Category getChildByModel(String model, Category root) {
        if (model == null || root == null || root.children == null) {
            return null;
        }
        for (Category c : root.children) {
            if (model.equals(c.model)) {
                return c;
            }
            Category found = getChildByModel(model, c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public ArrayList<Category> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<Category> children) {
        this.children = children;
    }
}
