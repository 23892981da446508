; The game's data, assembled by DataBuilder.java into /m.dat and /m.N (see ../shared/DATA.md).
; "@name" starts a named script or record; "label:" is local to it; "op arg operands..." is one
; instruction (op names in DataBuilder.MNEMONICS); ".w" words; ".str" a string.
; Art is flat placeholder blocks; the font sheet is drawn with the JDK's font at build time.

.png 1 font
; items sheet (small font): 6 reach, 12 speed, 18 life, 19 power, 28..38 letters, treasures elsewhere
.sprite 2 6 6 0xffcc00 0xffaa00 0xff8800 0xffdd44 0xeecc22 0xddbb00 0x00ffff 0xffcc00 0xffaa00 0xff8800 0xffdd44 0xeecc22 0x00ff00 0xddbb00 0xffcc00 0xffaa00 0xff8800 0xffdd44 0xff0000 0xff8800 0xeecc22 0xddbb00 0xffcc00 0xffaa00 0xff8800 0xffdd44 0xeecc22 0xddbb00 0xffffff 0xeeeeff 0xddddff 0xffffff 0xeeeeff 0xddddff 0xffffff 0xeeeeff 0xddddff 0xffffff 0xeeeeff
.png 3 128 128 0x102040

@font_key
.w -1 1 0
@items_key
.w -1 2 0
@title_im
.w -1 3 0

; screen 1: a plain splash, no font yet; messageTimer counts it down
@introScreen
.w e0
e0:
  call 2 30
loop:
  color 0 0 0
  draw 0 0 0 128 128
  color 40 80 200
  draw 0 24 44 80 40
  color 255 200 0
  draw 0 34 54 60 20
  stop 0
  jump loop

; run once on the player runner at the end of the intro: fonts kept across screens
@initGame
.w e0
e0:
  sprite 1 font_key
  font 0 font_key
  sprite 0x40 items_key
  font 1 items_key
  sprite 4
  stop 1

@titleScreen
.w e0
e0:
  sprite 1 title_im
  stop 1
