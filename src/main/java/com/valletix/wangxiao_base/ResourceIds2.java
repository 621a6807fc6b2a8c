/*
 * Attribute tables passed to obtainStyledAttributes by HeadGridView, LabelView and ScoreView, each
 * with constants naming the position of one attribute in its table. The returned typed array holds
 * values in table order, so each index constant must equal its attribute's position; moving an
 * entry without updating its constant makes a view read the wrong attribute.
 */
package com.valletix.wangxiao_base;

public final class ResourceIds2 {

    public static final class Styleable{

        public static final int[] HeadGridView = {
                2130968846, 2130968847, 2130968848, 2130968849,
                2130968850, 2130968851, 2130968852, 2130968853
        };

        public static final int HeadGridView_hv_colums = 0;
        public static final int HeadGridView_hv_cover_border_percent = 1;
        public static final int HeadGridView_hv_cover_res = 2;
        public static final int HeadGridView_hv_default_res = 3;
        public static final int HeadGridView_hv_h_space_percent = 4;
        public static final int HeadGridView_hv_revert = 5;
        public static final int HeadGridView_hv_size = 6;
        public static final int HeadGridView_hv_v_space_percent = 7;

        public static final int[] LabelView = {
                16842901, 16842904, 16842927, 16843087,
                2130968935, 2130968936, 2130968937
        };

        /**
         * Positions are not in name order: LabelView reads entries 0 to 3 as textSize, textColor,
         * gravity and text, and its lb_ attributes sit at 4 to 6.
         */
        public static final int LabelView_android_gravity = 2;
        public static final int LabelView_android_text = 3;
        public static final int LabelView_android_textColor = 1;
        public static final int LabelView_android_textSize = 0;
        public static final int LabelView_lb_is_bold = 4;
        public static final int LabelView_lb_strokeColor = 5;
        public static final int LabelView_lb_strokeWidth = 6;

        public static final int[] ScoreView ={
                16842901, 16842904, 2130969154, 2130969155,
                2130969156
        };

        public static final int ScoreView_android_textColor = 1;
        public static final int ScoreView_android_textSize = 0;
        public static final int ScoreView_sv_colums = 2;
        public static final int ScoreView_sv_h_space_percent = 3;
        public static final int ScoreView_sv_revert = 4;

    }
}
