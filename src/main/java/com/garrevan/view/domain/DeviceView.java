/*
 * Bundles a device's loaded screens, the main and preview containers, with their parsed root
 * nodes. Views are handed out through detachedRootView, which removes the root view from its
 * current parent and gives it match-parent params when it has none, so the same view can be added
 * to a new parent. previewShown records whether showPreview has run since the preview container
 * was last set.
 */
package com.garrevan.view.domain;

import android.view.View;
import android.view.ViewGroup;

import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.widget.BaseView;

import org.w3c.dom.Node;

/**
 * 一台设备已加载的界面：design.xml的主容器与config.xml的预览容器，以及解析后的根节点（重建容器时复用）。
 */
public class DeviceView {
	private XmlViewContainer mainContainer;
	private XmlViewContainer previewContainer;
	private Node mainRoot;
	private Node previewRoot;
	private boolean isHTML5 = false;
	private boolean previewShown = false;

	public XmlViewContainer getMainContainer() {
		return mainContainer;
	}

	public void setMainContainer(XmlViewContainer mainContainer) {
		this.mainContainer = mainContainer;
	}

	public XmlViewContainer getPreviewContainer() {
		return previewContainer;
	}

	/**
	 * 新的预览容器需要重新显示。
	 */
	public void setPreviewContainer(XmlViewContainer previewContainer) {
		this.previewContainer = previewContainer;
		previewShown = false;
	}

	public Node getMainRoot() {
		return mainRoot;
	}

	public void setMainRoot(Node mainRoot) {
		this.mainRoot = mainRoot;
	}

	public Node getPreviewRoot() {
		return previewRoot;
	}

	public void setPreviewRoot(Node previewRoot) {
		this.previewRoot = previewRoot;
	}

	public boolean isHTML5() {
		return isHTML5;
	}

	public void setIsHTML5(boolean isHTML5) {
		this.isHTML5 = isHTML5;
	}

	/**
	 * 主容器根控件的视图，铺满父容器。
	 */
	public View getMainView() {
		// Returns null when there is no main container or it has no root.
		return detachedRootView(mainContainer);
	}

	public void showMain() {
		if (mainContainer != null && mainContainer.getRoot() != null) {
			mainContainer.getRoot().show();
		}
	}

	/**
	 * 在主容器上执行事件，viewName为空时为根控件。
	 */
	public void trigger(String action, String viewName) {
		if (mainContainer != null) {
			mainContainer.trigger(action, viewName);
		}
	}

	/**
	 * 主容器中仍有定时器在运行时，设备状态需要重新查询。
	 */
	public boolean needRequery() {
		return mainContainer != null && mainContainer.hasRunningTimer();
	}

	public boolean hasPreview() {
		return previewContainer != null && previewContainer.getRoot() != null;
	}

	/**
	 * 预览视图重新加入列表项前，先从原来的父容器移除。
	 */
	public void initPreview() {
		if (hasPreview()) {
			// Called only for its detaching side effect; the returned view is dropped.
			detachedRootView(previewContainer);
		}
	}

	public View getPreview() {
		return detachedRootView(previewContainer);
	}

	public void showPreview() {
		if (hasPreview()) {
			previewContainer.getRoot().show();
			previewShown = true;
		}
	}

	public boolean hasShowPreview() {
		return previewShown;
	}

	/**
	 * 预览的固定高度，未设置时为-100000。
	 */
	public int getPreviewHeight() {
		return hasPreview() ? previewContainer.getRoot().getH() : BaseView.UNSET;
	}

	private static View detachedRootView(XmlViewContainer container) {
		if (container == null || container.getRoot() == null) {
			return null;
		}
		View view = container.getRoot().getView();
		// Android refuses to add a view that already has a parent, so it is detached first.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// Existing params are kept, so a size already set by layout survives.
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return view;
	}
}
