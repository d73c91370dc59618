/*
 * Single-method contract taking a list of Sku objects and returning a string-keyed map.
 */
package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;

import kd.scm.malcore.domain.Sku;

public interface IPmmProdManageAuditService {
    Map<String,Object>  writeBackSpu(List<Sku> skuList);
}
