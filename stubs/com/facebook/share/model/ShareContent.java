/* Stand-in for Facebook's share SDK (it needs Facebook's app or servers): what a share dialog shows. */
package com.facebook.share.model;

public abstract class ShareContent {
}
