; The game's data, assembled by DataBuilder.java into /m.dat and /m.N (see README.md, "The data").
; "@name" starts a named script or record; "label:" is local to it ("script.label" from elsewhere);
; "op arg operands..." is one instruction (op names in DataBuilder.MNEMONICS; flip and jump take no
; arg); ".w" words; ".b" bytes; ".str" a string; ".sound" a sound record (its MIDI goes to m.0).
; Resources: ".png ID font", ".png ID W H RGB [FRAMES]", ".sprite ID W H RGB..." (one frame a
; colour), ".layouts ID COUNT" followed by its rows.
; Art is flat placeholder blocks; the font sheet is drawn with the JDK's font at build time.

.png 1 font
; items sheet (small font): 6 reach, 12 speed, 18 life, 19 power, 28..38 letters, treasures elsewhere
.sprite 2 6 6 0xffcc00 0xffaa00 0xff8800 0xffdd44 0xeecc22 0xddbb00 0x00ffff 0xffcc00 0xffaa00 0xff8800 0xffdd44 0xeecc22 0x00ff00 0xddbb00 0xffcc00 0xffaa00 0xff8800 0xffdd44 0xff0000 0xff8800 0xeecc22 0xddbb00 0xffcc00 0xffaa00 0xff8800 0xffdd44 0xeecc22 0xddbb00 0xffffff 0xeeeeff 0xddddff 0xffffff 0xeeeeff 0xddddff 0xffffff 0xeeeeff 0xddddff 0xffffff 0xeeeeff
.png 3 128 128 0x102040
.png 4 128 128 0x203020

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
  sound 0 snd_throw
  sound 0 snd_hit
  sound 0 snd_title
  sound 0 snd_game
  sound 0 snd_boss
  stop 1

; sounds, loaded in this order into slots 0.. (0 throw/bounce, 1 hit, then music):
; a General MIDI program, then note:ticks (96 a beat, note 0 rests)
@snd_throw
.sound 115 84:12 91:12
@snd_hit
.sound 118 60:8 55:8 48:24
@snd_title
.sound 80 60:48 64:48 67:48 72:96 67:48 64:48 65:48 69:48 72:48 77:96 72:48 69:48 67:192 0:96
@snd_game
.sound 81 48:48 55:48 60:48 55:48 50:48 57:48 62:48 57:48 52:48 59:48 64:48 59:48 53:48 60:48 65:96
@snd_boss
.sound 30 45:24 45:24 48:48 45:24 45:24 51:48 45:24 45:24 50:48 49:96

@lab_bg
.w -1 4 0

@titleScreen
.w e0
e0:
  sprite 1 title_im
  sound 2 snd_title
  stop 1

; screen 3, the laboratory
@labScreen
.w e0
e0:
  sprite 1 lab_bg
  stop 1

; ---------------------------------------------------------------- story mode
; tile strips: 20 frames of 6 x 6 (op 1 arg 2, grid 20 x 1), one colour a map group
.png 5 120 6 0x30a040 20
.png 6 120 6 0x4060c0 20
.png 7 120 6 0xa050b0 20
.png 8 120 6 0xa07030 20
; player: stand, walk a, walk b, jump, dash, hit
.sprite 10 8 12 0x3080ff 0x40a0ff 0x2070e0 0x60c0ff 0x80e0ff 0xff4040
; enemies, one sprite a kind: stand, walk, jump, stun a, stun b, thrown, knocked out, attack
.sprite 11 8 8 0x40d040 0x50e050 0x30c030 0x909090 0xc0c0c0 0xffffff 0x505050 0xff3030
.sprite 12 8 8 0xd0d040 0xe0e050 0xc0c030 0x909090 0xc0c0c0 0xffffff 0x505050 0xff3030
.sprite 13 8 8 0xd08040 0xe09050 0xc07030 0x909090 0xc0c0c0 0xffffff 0x505050 0xff3030
.sprite 14 8 8 0x8040d0 0x9050e0 0x7030c0 0x909090 0xc0c0c0 0xffffff 0x505050 0xff3030
.sprite 15 8 8 0xd04080 0xe05090 0xc03070 0x909090 0xc0c0c0 0xffffff 0x505050 0xff3030
.sprite 16 8 8 0x40d0d0 0x50e0e0 0x30c0c0 0x909090 0xc0c0c0 0xffffff 0x505050 0xff3030
.sprite 17 8 8 0xd0a0a0 0xe0b0b0 0xc09090 0x909090 0xc0c0c0 0xffffff 0x505050 0xff3030
.sprite 18 8 8 0x80a040 0x90b050 0x709030 0x909090 0xc0c0c0 0xffffff 0x505050 0xff3030
; the enemies' shot
.sprite 19 4 4 0xff6000 0xffc000
; bosses: stand, move, call, dead
.sprite 20 16 16 0xc02020 0xe03030 0xff8080 0x402020
.sprite 21 16 16 0x2020c0 0x3030e0 0x8080ff 0x202040
.sprite 22 16 16 0x20a020 0x30c030 0x80ff80 0x204020
.sprite 23 16 16 0xa020a0 0xc030c0 0xff80ff 0x402040

@player_key
.w -1 10 0
@tiles0_key
.w -1 5 0
@tiles1_key
.w -1 6 0
@tiles2_key
.w -1 7 0
@tiles3_key
.w -1 8 0
@shot_key
.w -1 19 0

; layouts chunk descriptor [-, chunk id, byte length]: 10 layouts of 22 x 23 bits
@layouts
.w 0 9 633

; map scripts: a background (tag 100), its tile strip and layout, then the player.
; registers[0] is 0 from pickMap; the tutorial sets 1 to keep GameController's sky.
@map0
.w e0
e0:
  actor 1
  attr 2 100
  layer 0
  sprite 2 tiles0_key 20|256
  jump map_common.build
@map1
.w e0
e0:
  actor 1
  attr 2 100
  layer 0
  sprite 2 tiles1_key 20|256
  jump map_common.build
@map2
.w e0
e0:
  actor 1
  attr 2 100
  layer 0
  sprite 2 tiles2_key 20|256
  jump map_common.build
@map3
.w e0
e0:
  actor 1
  attr 2 100
  layer 0
  sprite 2 tiles3_key 20|256
  jump map_common.build
@map_common
build:
  sound 2 snd_game
  map 1 22 23
  map 3 paint
  call 0 layouts
  spawn 1 player 11 22
  stop 1
paint:
  switch 0 backdrop sky
backdrop:
  color 0 0 0
  draw 0 0 0 132 138
sky:
  map 2 0
  stop 1

; the player (tag 1)
@player
.w e0 0 e2 e3 e4 e5 e6 e7 0 e9 e10 e11
e0:
  actor 0
  layer 4
  attr 2 1
  sprite 0x40 player_key
  stop 1
e2:
  goto 3
e3:
  anim 0 stand
  stop 1
e4:
  period 2
  anim 0 walk
  set 2
  stop 1
e5:
e6:
  attr 4 -1000
  attr 6 96
  anim 0 jump
  set 2
  stop 1
e7:
  attr 6 96
  anim 0 jump
  set 2
  stop 1
e9:
e10:
  anim 0 dash
  stop 1
e11:
  attr 4 -600
  attr 6 96
  period 2
  anim 0 hit
  set 2
  stop 1
stand:
.b 1 0
walk:
.b 2 1 2
jump:
.b 1 3
dash:
.b 1 4
hit:
.b 2 5 0

; enemies: 8 kinds (mob_list), each its own entry 0, the other entries shared (mob_common)
@mob_list
.w mob0 mob1 mob2 mob3 mob4 mob5 mob6 mob7
@mob0_key
.w -1 11 0
@mob0
.w e0 0 mob_common.e2 mob_common.e3 mob_common.e4 mob_common.e5 mob_common.e6 mob_common.e7 mob_common.e8 mob_common.e9 mob_common.e10 mob_common.e11 mob_common.e12 mob_common.e13
e0:
  actor 0
  layer 2
  attr 2 2
  sprite 0x40 mob0_key
  attr 27 512
  stop 1
@mob1_key
.w -1 12 0
@mob1
.w e0 0 mob_common.e2 mob_common.e3 mob_common.e4 mob_common.e5 mob_common.e6 mob_common.e7 mob_common.e8 mob_common.e9 mob_common.e10 mob_common.e11 mob_common.e12 mob_common.e13
e0:
  actor 0
  layer 2
  attr 2 3
  sprite 0x40 mob1_key
  attr 27 512
  stop 1
@mob2_key
.w -1 13 0
@mob2
.w e0 0 mob_common.e2 mob_common.e3 mob_common.e4 mob_common.e5 mob_common.e6 mob_common.e7 mob_common.e8 mob_common.e9 mob_common.e10 mob_common.e11 mob_common.e12 mob_common.e13
e0:
  actor 0
  layer 2
  attr 2 4
  sprite 0x40 mob2_key
  attr 27 512
  stop 1
@mob3_key
.w -1 14 0
@mob3
.w e0 0 mob_common.e2 mob_common.e3 mob_common.e4 mob_common.e5 mob_common.e6 mob_common.e7 mob_common.e8 mob_common.e9 mob_common.e10 mob_common.e11 mob_common.e12 mob_common.e13
e0:
  actor 0
  layer 2
  attr 2 5
  sprite 0x40 mob3_key
  attr 27 768
  attr 28 2
  stop 1
@mob4_key
.w -1 15 0
@mob4
.w e0 0 mob_common.e2 mob_common.e3 mob_common.e4 mob_common.e5 mob_common.e6 mob_common.e7 mob_common.e8 mob_common.e9 mob_common.e10 mob_common.e11 mob_common.e12 mob_common.e13
e0:
  actor 0
  layer 2
  attr 2 10
  sprite 0x40 mob4_key
  attr 27 512
  stop 1
@mob5_key
.w -1 16 0
@mob5
.w e0 0 mob_common.e2 mob_common.e3 mob_common.e4 mob_common.e5 mob_common.e6 mob_common.e7 mob_common.e8 mob_common.e9 mob_common.e10 mob_common.e11 mob_common.e12 mob_common.e13
e0:
  actor 0
  layer 2
  attr 2 11
  sprite 0x40 mob5_key
  attr 27 512
  attr 8 1
  stop 1
@mob6_key
.w -1 17 0
@mob6
.w e0 0 mob_common.e2 mob_common.e3 mob_common.e4 mob_common.e5 mob_common.e6 mob_common.e7 mob_common.e8 mob_common.e9 mob_common.e10 mob_common.e11 mob_common.e12 mob_common.e13
e0:
  actor 0
  layer 2
  attr 2 12
  sprite 0x40 mob6_key
  attr 27 512
  attr 28 4
  attr 8 1
  stop 1
@mob7_key
.w -1 18 0
@mob7
.w e0 0 mob_common.e2 mob_common.e3 mob_common.e4 mob_common.e5 mob_common.e6 mob_common.e7 mob_common.e8 mob_common.e9 mob_common.e10 mob_common.e11 mob_common.e12 mob_common.e13
e0:
  actor 0
  layer 2
  attr 2 6
  sprite 0x40 mob7_key
  attr 27 640
  stop 1
@mob_common
e2:
  goto 3
e3:
  anim 0 stand
  stop 1
e4:
  attr 3 160
  period 3
  anim 0 walk
  set 2
  stop 1
e6:
  attr 3 200
e5:
  attr 4 -1000
  attr 6 96
  anim 0 jump
  set 2
  stop 1
e7:
  attr 6 96
  anim 0 jump
  set 2
  stop 1
e8:
  flip
  goto 3
; tags 4 and 10: fire a shot ahead
e9:
  anim 0 attack
  wait 4
  spawn 2 shot 1 -1
  wait 8
  goto 3
e10:
  anim 0 stun
  stop 1
e11:
  anim 0 thrown
  set 2
  stop 1
e12:
  anim 0 out
  wait 10
  clr 0
  stop 1
e13:
  clr 0
  stop 1
stand:
.b 1 0
walk:
.b 2 1 0
jump:
.b 1 2
stun:
.b 2 3 4
thrown:
.b 1 5
out:
.b 1 6
attack:
.b 1 7

; the shot (tag 19): flies ahead, frees itself
@shot
.w e0 0 e2
e0:
  actor 0
  layer 6
  attr 2 19
  sprite 0x40 shot_key
  period 2
  anim 0 spin
  stop 1
e2:
  attr 3 320
  set 2
  wait 40
  stop 2
spin:
.b 2 0 1

; pickups: [0] letter, [1..8] treasures, [9..12] speed, reach, power, life
@item_ptrs
.w letter t1 t2 t3 t4 t5 t6 t7 t8 speed reach power life
@letter
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 31
  sprite 0x40 items_key
  attr 13 0
  anim 3
  stop 1
@t1
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 30
  sprite 0x40 items_key
  attr 13 100
  anim 0 frame
  stop 1
frame:
.b 1 0
@t2
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 30
  sprite 0x40 items_key
  attr 13 200
  anim 0 frame
  stop 1
frame:
.b 1 1
@t3
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 30
  sprite 0x40 items_key
  attr 13 300
  anim 0 frame
  stop 1
frame:
.b 1 2
@t4
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 30
  sprite 0x40 items_key
  attr 13 500
  anim 0 frame
  stop 1
frame:
.b 1 3
@t5
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 30
  sprite 0x40 items_key
  attr 13 800
  anim 0 frame
  stop 1
frame:
.b 1 4
@t6
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 30
  sprite 0x40 items_key
  attr 13 1000
  anim 0 frame
  stop 1
frame:
.b 1 5
@t7
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 30
  sprite 0x40 items_key
  attr 13 2000
  anim 0 frame
  stop 1
frame:
.b 1 7
@t8
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 30
  sprite 0x40 items_key
  attr 13 5000
  anim 0 frame
  stop 1
frame:
.b 1 8
@speed
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 38
  sprite 0x40 items_key
  attr 13 100
  anim 0 frame
  stop 1
frame:
.b 1 12
@reach
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 39
  sprite 0x40 items_key
  attr 13 100
  anim 0 frame
  stop 1
frame:
.b 1 6
@power
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 40
  sprite 0x40 items_key
  attr 13 100
  anim 0 frame
  stop 1
frame:
.b 1 19
@life
.w e0 0 item_common.e2 item_common.e3
e0:
  actor 0
  layer 5
  attr 2 41
  sprite 0x40 items_key
  attr 13 100
  anim 0 frame
  stop 1
frame:
.b 1 18
@item_common
; a hop, then gravity (and the rain's fall speed) in attrs[3]
e2:
  attr 4 -640
  attr 6 64
  set 2
  wait 60
  stop 2
e3:
  stop 2

; the floating text
@anim_msg
.w e0
e0:
  actor 0
  layer 7
  anim 2
  attr 4 -48
  set 2
  wait 24
  stop 2

; bosses (tags 20..23): boss1 walks, the others fly; their minions wait switched off
@boss1_key
.w -1 20 0
@boss1
.w e0 0 boss_walk.e2 boss_walk.e3 boss_walk.e4 boss_walk.e5 boss_walk.e6 boss_walk.e7 boss_walk.e8 boss_walk.e9 boss_common.e10 boss_common.e11 0 boss_common.e13
e0:
  actor 0
  layer 3
  attr 2 20
  sprite 0x40 boss1_key
  sound 2 snd_boss
  attr 0 17408
  attr 1 22528
  spawn 0 mob0
  spawn 0 mob0
  spawn 0 mob1
  spawn 0 mob1
  stop 1
@boss2_key
.w -1 21 0
@boss2
.w e0 0 boss_fly.e2 boss_fly.e3 boss_fly.e4 boss_fly.e5 boss_fly.e6 boss_fly.e7 boss_fly.e8 boss_fly.e9 boss_common.e10 boss_common.e11 0 boss_common.e13
e0:
  actor 0
  layer 3
  attr 2 21
  sprite 0x40 boss2_key
  sound 2 snd_boss
  attr 0 17408
  attr 1 8192
  spawn 0 mob1
  spawn 0 mob2
  spawn 0 mob1
  spawn 0 mob2
  stop 1
@boss3_key
.w -1 22 0
@boss3
.w e0 0 boss_fly.e2 boss_fly.e3 boss_fly.e4 boss_fly.e5 boss_fly.e6 boss_fly.e7 boss_fly.e8 boss_fly.e9 boss_common.e10 boss_common.e11 0 boss_common.e13
e0:
  actor 0
  layer 3
  attr 2 22
  sprite 0x40 boss3_key
  sound 2 snd_boss
  attr 0 17408
  attr 1 8192
  spawn 0 mob3
  spawn 0 mob0
  spawn 0 mob3
  spawn 0 mob0
  stop 1
@boss4_key
.w -1 23 0
@boss4
.w e0 0 boss_fly.e2 boss_fly.e3 boss_fly.e4 boss_fly.e5 boss_fly.e6 boss_fly.e7 boss_fly.e8 boss_fly.e9 boss_common.e10 boss_common.e11 0 boss_common.e13
e0:
  actor 0
  layer 3
  attr 2 23
  sprite 0x40 boss4_key
  sound 2 snd_boss
  attr 0 17408
  attr 1 8192
  spawn 0 mob6
  spawn 0 mob0
  spawn 0 mob6
  spawn 0 mob0
  stop 1
@boss_walk
e2:
  goto 3
e3:
e5:
e7:
e9:
  anim 0 boss_common.stand
  stop 1
e4:
  attr 3 192
  anim 0 boss_common.move
  set 2
  stop 1
e6:
  attr 3 256
  attr 4 -900
  attr 6 96
  anim 0 boss_common.move
  set 2
  stop 1
e8:
  attr 6 96
  set 2
  stop 1
@boss_fly
e2:
  goto 3
e3:
  anim 0 boss_common.stand
  stop 1
e4:
  attr 3 192
  jump fly
e5:
  attr 3 96
  attr 4 -128
  jump fly
e6:
  attr 3 96
  attr 4 128
  jump fly
e7:
  attr 3 160
  attr 4 -96
fly:
  anim 0 boss_common.move
  set 2
  stop 1
e8:
e9:
  flip
  goto 3
@boss_common
; call a minion: the code brings one in at entry 11
e10:
  anim 0 call
  wait 12
  goto 11
e11:
  stop 1
e13:
  anim 0 dead
  wait 20
  clr 0
  stop 1
stand:
.b 1 0
move:
.b 1 1
call:
.b 1 2
dead:
.b 1 3

; screens 6 and 7: their text on black, until messageTimer runs out (ending: until fire)
@gameOverScreen
.w e0
e0:
  sound 3
  call 2 50
loop:
  color 0 0 0
  draw 0 0 0 128 128
  font 2 text
  draw 1 64 60 0 12
  stop 0
  jump loop
text:
.str "GAME OVER"
@endingScreen
.w e0
e0:
  call 2 -1
loop:
  color 0 0 0
  draw 0 0 0 128 128
  font 2 text
  draw 1 64 60 0 12
  stop 0
  jump loop
text:
.str "THE END"

; ---------------------------------------------------------------- tutorial
; run on the player runner: registers[1] picks the layout, registers[0] 1 keeps the sky;
; op 13 after op 4 sets the new actor's attrs (the sign's attrs[21] is its message)
.sprite 24 6 8 0xffff80
@sign_key
.w -1 24 0
@sign
.w e0 0 e2
e0:
  actor 0
  layer 5
  attr 2 50
  sprite 0x40 sign_key
  anim 0 frame
e2:
  stop 1
frame:
.b 1 0
@tutorial1
.w e0
e0:
  reg 1 0
  reg 0 1
  spawn 0 map0
  call 1 0|256 14
  spawn 1 mob0 15 18
  spawn 1 sign 8 22
  attr 24 message
  stop 1
message:
.str "WALK WITH 4 AND 6."
.str "JUMP UP WITH 2,"
.str "LEFT AND RIGHT"
.str "WITH 1 AND 3."
.str "LAND ON PLATFORMS;"
.str "WALLS STOP YOU."
.str "NOW CLEAR THE ENEMY!"
.str ""
@tutorial2
.w e0
e0:
  reg 1 2
  reg 0 1
  spawn 0 map1
  call 1 1|512 14
  spawn 1 mob0 4 22
  spawn 1 mob0 17 22
  spawn 1 sign 8 22
  attr 24 message
  stop 1
message:
.str "5 DASHES A WAVE."
.str "A DASH GRABS AN"
.str "ENEMY. HOLD 5 AND"
.str "IT IS DESTROYED."
.str "LET GO, DASH AGAIN:"
.str "THE STUNNED ONE IS"
.str "THROWN AND KNOCKS"
.str "DOWN ALL IT HITS!"
.str ""
@tutorial3
.w e0
e0:
  reg 1 4
  reg 0 1
  spawn 0 map2
  call 1 2|512 12
  spawn 1 mob0 4 22
  spawn 1 mob0 17 22
  spawn 1 mob0 10 10
  spawn 1 sign 8 22
  attr 24 message
  stop 1
message:
.str "DESTROYED ENEMIES"
.str "DROP ITEMS: POINTS,"
.str "SPEED, REACH, POWER"
.str "AND LIVES."
.str "LETTERS FILL THE"
.str "WORD: FOUR THAT MAKE"
.str "A WORD GIVE A BONUS!"
.str ""

; 10 layouts of 22 x 23 tiles ('#' solid); layout 9 is the boss stage's
.layouts 9 10
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#..################..#
#....................#
#....................#
#....................#
#########....#########
#....................#
#....................#
#....................#
#....############....#
#....................#
#....................#
#....................#
##########..##########
#....................#
#....................#
#....................#
######################
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
##########..##########
#....................#
#....................#
#....................#
#...##############...#
#....................#
#....................#
#....................#
########......########
#....................#
#....................#
#....................#
#....############....#
#....................#
#.........#..........#
#.........#..........#
######################
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#...##############...#
#....................#
#....................#
#....................#
#######..####..#######
#....................#
#....................#
#....................#
#..################..#
#....................#
#....................#
#....................#
#########....#########
#....................#
#....................#
#....................#
######################
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
########......########
#....................#
#....................#
#....................#
#....############....#
#....................#
#....................#
#....................#
##########..##########
#....................#
#....................#
#....................#
#..################..#
#....................#
#.....#........#.....#
#.....#........#.....#
######################
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#.#########..#######.#
#....................#
#....................#
#....................#
#.....##########.....#
#....................#
#....................#
#....................#
#########..###########
#....................#
#....................#
#....................#
#...##############...#
#....................#
#....................#
#....................#
######################
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#....############....#
#....................#
#....................#
#....................#
##########..##########
#....................#
#....................#
#....................#
#..################..#
#....................#
#....................#
#....................#
#######..####..#######
#....................#
#...............#....#
#...............#....#
######################
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#########....#########
#....................#
#....................#
#....................#
#..################..#
#....................#
#....................#
#....................#
#######..####..#######
#....................#
#....................#
#....................#
#....############....#
#....................#
#....................#
#....................#
######################
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#..################..#
#....................#
#....................#
#....................#
########......########
#....................#
#....................#
#....................#
#...##############...#
#....................#
#....................#
#....................#
##########..##########
#....................#
#.......#....#.......#
#.......#....#.......#
######################
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
##########..##########
#....................#
#....................#
#....................#
#..################..#
#....................#
#....................#
#....................#
#....############....#
#....................#
#....................#
#....................#
#########....#########
#....................#
#....................#
#....................#
######################
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#....................#
#.......######.......#
#....................#
#....................#
#....................#
######..........######
#....................#
#....................#
#....................#
######################
