/*
 * Host-app hooks for the chat screen. KFAPIs.startChat and startECChat store the instance on the
 * settings manager, and the two Boolean methods choose between default and custom handling of
 * taps.
 */
package com.zaltetro.lib.interfaces;

public interface KFCallBack {
	
	/** 
	 * 是否使用默认的右上角点击事件
	 * 
	 * @return true：使用
	 * 
	 * */
	public Boolean useTopRightBtnDefaultAction();

	/**
	 * 右上角点击事件
	 */
	public void OnChatActivityTopRightButtonClicked();
	
	/**
	 * FAQ点击事件的处理方式
	 * */
	public Boolean userSelfFaqAction();
	
	/**
	 * FAQ点击事件
	 */
	public void OnFaqButtonClicked();
	
	
	public void OnECGoodsImageViewClicked(String imageViewUrl);
	
	public void OnECGoodsTitleDetailClicked(String titleDetail);
	
	public void OnECGoodsPriceClicked(String goodsPrice);
	
	public void OnEcGoodsInfoClicked(String webUrl);
	
}
