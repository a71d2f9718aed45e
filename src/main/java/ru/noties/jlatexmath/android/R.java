package ru.noties.jlatexmath.android;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int jlmv_alignHorizontal = 0x7f0300f3;

    public static int jlmv_alignVertical = 0x7f0300f4;

    public static int jlmv_background = 0x7f0300f5;

    public static int jlmv_latex = 0x7f0300f6;

    public static int jlmv_textColor = 0x7f0300f7;

    public static int jlmv_textSize = 0x7f0300f8;
  }

  public static final class id {
    private id() {}

    public static int center = 0x7f08007b;

    public static int end = 0x7f0800a8;

    public static int start = 0x7f08019c;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] JLatexMathView = {
      0x7f0300f3, 0x7f0300f4, 0x7f0300f5, 0x7f0300f6, 0x7f0300f7, 0x7f0300f8
    };

    public static int JLatexMathView_jlmv_alignHorizontal = 0;

    public static int JLatexMathView_jlmv_alignVertical = 1;

    public static int JLatexMathView_jlmv_background = 2;

    public static int JLatexMathView_jlmv_latex = 3;

    public static int JLatexMathView_jlmv_textColor = 4;

    public static int JLatexMathView_jlmv_textSize = 5;
  }
}
