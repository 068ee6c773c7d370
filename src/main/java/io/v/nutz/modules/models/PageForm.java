package io.v.nutz.modules.models;

import lombok.Data;

/**
 * Paging and search parameters of a list request.
 */
@Data
public class PageForm {
    private Integer pageNumber;
    private Integer pageSize;
    private String searchName;
    private String searchKeyword;
}
