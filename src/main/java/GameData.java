/**
 * The game's texts. dialogText is shown in the dialog box, two lines a page; '|' starts a new
 * line. chapterText is the story shown after chapters 0, 4 and 8, six lines a page.
 */
public final class GameData {

    /**
     * Entries are found by position, so the canvas's dialog numbers (8 and 9 for the aircraft, 12
     * to 14 for the scene ends) shift if one is inserted or removed; wrapText breaks each entry at
     * '|' and wherever a line would pass the box's width.
     */
    public static final String[] dialogText = new String[] {
        // 0: chapter 0 starts
        "指挥部：你已空降到敌占区的边缘。|沿着山路向北前进，消灭沿途的敌人。|5键开火，*键投掷手雷。",
        // 1 to 4: chapter 0, as the player climbs
        "前面堆着敌人的油罐，打中会爆炸，别靠得太近。",
        "侦察兵报告：北面有敌军巡逻，注意躲避子弹。",
        "那些袋子里装满了炸药，千万别朝它们开枪！",
        "你已经穿过了敌人的第一道防线。|前哨站就在前方，准备行动。",
        // 5, 6, 7: chapters 1, 2, 3 start
        "这里是敌人的前哨站。|摧毁营房，清除所有守卫。",
        "小镇已被恐怖分子控制，|街上到处是敌人的车辆。",
        "营地深处有一座机场，|找到它，那里也许有能带你离开的东西。",
        // 8: the aircraft is found in chapter 3
        "飞行器已经启动。先试试操纵：|向上、向下、向左、向右各飞一下。",
        // 9: all four directions were flown
        "操纵很熟练！|现在飞越海峡，追上逃走的头目。",
        // 10, 11: chapters 5 and 6 start
        "头目的车队正向内陆撤退，|从空中追踪他们！",
        "车队钻进了丛林。|下来步行追击，小心隐蔽的炮台。",
        // 12, 13, 14: the second scenes of chapters 6, 7 and 8 end
        "丛林里的敌人已被肃清。|情报显示，目标就在前方不远。",
        "你找到了贼穴的入口。|补给有限，做好最后一战的准备。",
        "头目已被击毙，恐怖组织彻底瓦解！|指挥部：干得漂亮，欢迎回家。"
    };

    /**
     * Also found by position, so the order must follow the chapters after which each story is
     * shown.
     */
    public static final String[] chapterText = new String[] {
        // 0: after chapter 0
        "穿过敌人的第一道防线后，无线电里传来新的命令：恐怖分子在北面建起了一座前哨站，那里囤积着大量武器。|必须在援军赶到之前摧毁它，切断敌人的补给线。",
        // 1: after chapter 4
        "飞行器掠过海面，海峡对岸的海岸线渐渐出现在眼前。|侦察机发现，头目正带着车队向内陆逃窜。燃料已经不多了，追击必须尽快开始。",
        // 2: after chapter 8
        "贼穴在爆炸声中化为废墟，恐怖组织的头目再也无法威胁任何人。|直升机在晨光中降落，战友们向你敬礼。任务完成了，但你知道，下一次出发的命令随时会来。"
    };
}
