/*
 * One user's entry data: id, living flag, name, avatar, group, two ranks and a break flag.
 */
package com.jalrorix.wangxiao.bean;

public class Welcome {
    public long id;
    public boolean living;
    public String name;
    public String head_img;
    public int group;  //小组Id
    public int rank_in_class; //总排名 -1表示不参与排名
    public int rank_in_group;  //小组排名 -1表示不参与排名
    public boolean is_break;
}
