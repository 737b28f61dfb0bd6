/*
 * Callback receiving the blog upload's server message and result code.
 */
package com.dalvator.car.userclient.blog.interfaces;

public interface INotifyBlogAdd {
	public void notifyChange(String strResult,int iRetCode);
}
