# Plain placeholder texts: each says what its screen or entry is. Unknown uses: "[text N]".
SECTIONS = [(0, 59), (59, 138), (138, 170), (170, 188), (188, 198), (198, 224)]
T = {}
# section 0: labels, pause menu, help
T[0] = "Help topic 7: wild cards"
for i in range(1, 8):
    T[i] = "[wild card %d name]" % i
T[8] = "Help page 7: the wild cards.$0Wild card 1.$1Wild card 2.$2Wild card 3.$3Wild card 4.$4Wild card 5.$5Wild card 6.$6Wild card 7.$7Wild card 8."
T[9] = "Loading level..."
T[10] = "Loading..."
T[11] = "Resume"
T[12] = "Restart level"
T[13] = "Quit this level?"
T[14] = "Quit this level? Its progress is lost."
T[15] = "Quit level"
T[16] = "Paused"
for n, (title, body) in enumerate([(20, 21), (17, 56), (19, 57), (30, 31), (18, 58), (22, 23), (None, None), (24, 25), (26, 27), (28, 29)]):
    if title is None:
        continue
    T[title] = "Help topic %d" % (n + 1)
    T[body] = "Help page %d: placeholder help text for topic %d." % (n + 1, n + 1)
T[56] = "Help page 2: placeholder help text for topic 2. Settings: $0 / $1."
T[58] = "Help page 5: placeholder help text for topic 5. Settings: $0 / $1."
T[57] = "Help page 3: the soft keys. $0, $1, $2, $3, $4."
T[32] = "..."
T[33] = "Locked"
T[37] = "Back"
T[38] = "Quit"
T[43] = "Help"
T[47] = "Sound: on"
T[48] = "Sound: off"
T[49] = "OK"
T[50] = "Back"
T[51] = "OK"
T[52] = "Back"
T[53] = "Clear"
T[54] = "Continue"
T[55] = "Undo"
# section 1: front end
T[59] = "About: $0, version $1, by $2."
T[60] = "About"
T[61] = "Continue"
T[62] = "New game"
T[63] = "Press any key"
T[64] = "Free play"
T[65] = "Options"
T[66] = "Play with sound? (now off) Starting in $0 second."
T[67] = "Play with sound? (now on) Starting in $0 second."
T[68] = "Play with sound? (now off) Starting in $0 seconds."
T[69] = "Play with sound? (now on) Starting in $0 seconds."
T[70] = "Open the games catalogue? The game closes."
T[71] = "More games"
T[72] = "Enter your name:"
T[73] = "Start a new game? The game in progress is lost."
T[74] = "High scores"
T[75] = "Language"
T[76] = "Main menu"
T[77] = "Could not save the game data."
T[78] = "Quit the game?"
T[79] = ":"
T[80] = "."
T[81] = "English"
T[82] = "French"
T[83] = "Italian"
T[84] = "German"
T[85] = "Spanish"
T[86] = "[extra options item]"
T[88] = "Community: please wait..."
T[89] = "Community: welcome,"
T[90] = "Community: log in (region CNG)"
T[91] = "Community: log in"
T[92] = "Nickname:"
T[93] = "Password:"
T[94] = "You are already in this ranking topic."
T[95] = "Community: terms of service (region CNG)"
for i, s in [(96, "Login failed (-1000)."), (97, "Login failed: name taken (-1001)."), (98, "Login failed: wrong password (-1002)."),
             (99, "Login failed: not accepted (-1003)."), (100, "Logged in (region CNG)."), (101, "Community (region CNG)"),
             (102, "[community text 102]"), (103, "Top scores"), (104, "Top scores are not available."), (105, "Ranking topics"),
             (106, "Ranking topic chosen."), (107, "No such ranking topic."), (108, "The ranking is empty."),
             (109, "Community: log in now?"), (110, "Community"), (111, "Play offline"), (112, "Community information (region CNG)")]:
    T[i] = s
for i in range(113, 123):
    T[i] = "Ranking topic %d" % (i - 112)
T[123] = "Community"
T[124] = "Community: log in"
T[125] = "Community: terms of service"
T[126] = "Logged in."
T[127] = "Ranking topic chosen: $0"
T[128] = "Community information (region IPC)"
for i in range(129, 134):
    T[i] = "Ranking topic %d (region IPC)" % (i - 123)
T[134] = "Top scores (region IPC)"
T[135] = "Your rank: $0"
T[136] = "You are not ranked yet."
T[137] = "Ranking topics (region IPC)"
# section 2: one story text per quest level
for i in range(138, 170):
    T[i] = "Story text for quest level %d." % (i - 137)
# section 3: in-game texts
T[170] = "Moves left:"
T[171] = "Level results"
T[172] = "Stage"
T[173] = "Bonus:"
T[174] = "Round"
T[175] = "Base score:"
T[176] = "Press a key"
T[177] = "Multiplier"
T[178] = "Best combo"
T[179] = "Total:"
T[180] = "Best:"
T[181] = "[in-game text 181]"
T[182] = "No more moves. Quit the level?"
T[183] = "New record!"
T[184] = "Jewel board cleared!"
T[185] = "Out of moves."
T[186] = "[in-game message 186]"
T[187] = "[in-game message 187]"
# section 4: level menus
T[188] = "Level select help: choose a page, then a level."
T[189] = "Submit your score to the community? (region CNG)"
T[190] = "Message from the server."
T[191] = "Submit your score to the community?"
T[192] = "Page"
T[193] = "Select a page"
T[194] = "Quest introduction: placeholder story text."
T[195] = "Total score: $0"
T[196] = "Best score: $0"
T[197] = "Quest complete! Your progress starts over."
# section 5: tutorial tips
# "$0" only in the tips checkAchievements shows with blank lines (room for a picture); the others
# get no arguments, so a "$0" would show as it is.
for i in range(198, 224):
    T[i] = "Tip %d: placeholder tutorial text." % (i - 197) + ("$0" if i in (207, 208) or 216 <= i <= 221 else "")

def text(i):
    return T.get(i, "[text %d]" % i)
