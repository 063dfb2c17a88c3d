/*
 * Fastjson type token for NetCityHunterBase holding a list of NetAppDocument, keeping the generic
 * type for parsing.
 */
package com.oblarel.net;

import com.alibaba.fastjson.TypeReference;
import com.oblarel.net.bean.NetAppDocument;
import com.oblarel.net.bean.NetCityHunterBase;

import java.util.List;

final class AppDocumentListType extends TypeReference<NetCityHunterBase<List<NetAppDocument>>> {

}
