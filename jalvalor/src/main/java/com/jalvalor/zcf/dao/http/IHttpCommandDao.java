/*
 * Declares a sharding node that requests a URL and returns the response as text.
 */
package com.jalvalor.zcf.dao.http;

import com.jalvalor.zcf.sharding.INode;

public interface IHttpCommandDao extends INode {

    String requestWithResponse(String url);
}
