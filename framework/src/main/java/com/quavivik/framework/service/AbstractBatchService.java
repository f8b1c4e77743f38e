package com.quavivik.framework.service;

import com.quavivik.framework.vo.DataItem;

/**
 * バッチService共通インターフェース
 */

public interface AbstractBatchService {

	/**
	 * 入口Method。
	 */
	void execute(DataItem param, DataItem sessionUser);
}
